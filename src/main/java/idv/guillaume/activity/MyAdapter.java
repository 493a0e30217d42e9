/*
 * Shows one list row per stored alarm and lets a checkbox switch that alarm on or off in the
 * database. The rows come from ten parallel string lists that the caller passes in, all read at
 * the same position. getView fills a recycled or new row_layout view from those lists. Clicking a
 * row's checkbox builds a "modify" EachAlarmSetting from that row, writes it through SqliteDao and
 * records the new state in activateList.
 */
package idv.guillaume.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import idv.guillaume.R;
import idv.guillaume.dao.SqliteDao;
import idv.guillaume.pojo.EachAlarmSetting;

import java.util.List;

public class MyAdapter extends BaseAdapter {  
    private LayoutInflater mInflater;
    /**
     * Every list is indexed by the row position and the row count comes from items, so each list
     * needs at least as many entries as items.
     */
    private List<String> items, stopNameList, values, values2, functionList, routeIdList, routeNoList, routeDirectionList, routeDirectionNameList, activateList; 
	public SqliteDao db;
    
    /**
     * The lists are stored by reference, not copied, so the caller's activateList sees every
     * change a checkbox click makes.
     */
    public MyAdapter(Context context, List<String> routeIdList, List<String> routeNoList, List<String> routeDirectionList, List<String> routeDirectionNameList, 
    		 List<String> stopNameList, List<String> item, List<String> value, List<String> value2, List<String> functionList, List<String> activateList) {  
        this.mInflater = LayoutInflater.from(context);  
        this.routeIdList = routeIdList;
        this.routeNoList = routeNoList;
        this.routeDirectionList = routeDirectionList;
        this.routeDirectionNameList = routeDirectionNameList;
        this.stopNameList = stopNameList;
        this.items = item;
        this.values = value;
        this.values2 = value2;
        this.functionList = functionList;
        this.activateList = activateList;
        // The DAO is opened once per adapter and shared by every checkbox listener this adapter
        // creates.
        db = new SqliteDao(context);
    }  
    
    public int getCount() {  
        return items.size();  
    }  
    
    public Object getItem(int position) {  
        return items.get(position);  
    }  
    
    /**
     * The row position doubles as the id, so ids are only stable while the lists keep their order.
     */
    public long getItemId(int position) {  
        return position;  
    }  
    
    public View getView(final int position, View convertView, ViewGroup parent) {  
        ViewHolder holder;  
        // Only a fresh view is inflated and searched with findViewById; a recycled view brings its
        // holder back through its tag.
        if (convertView == null) {  
            convertView = mInflater.inflate(R.layout.row_layout, null);  
            holder = new ViewHolder();  
            holder.ck = (CheckBox) convertView.findViewById(R.id.myCk1);  
            holder.routeId = (TextView) convertView.findViewById(R.id.myRouteId);  
            holder.routeDirectionName = (TextView) convertView.findViewById(R.id.myRouteDirectionName);
            holder.stopName = (TextView) convertView.findViewById(R.id.myStopName);
            holder.text1 = (TextView) convertView.findViewById(R.id.myText1);  
            holder.text2 = (TextView) convertView.findViewById(R.id.myText2);
            holder.text3 = (TextView) convertView.findViewById(R.id.myText3);
            convertView.setTag(holder);  
        } else {  
            holder = (ViewHolder) convertView.getTag();  
        }  
        holder.routeId.setText(routeIdList.get(position).toString());
        holder.routeDirectionName.setText(routeDirectionNameList.get(position).toString());
        holder.stopName.setText(stopNameList.get(position).toString());
        holder.text1.setText(items.get(position).toString());  
        holder.text2.setText(values.get(position).toString());
        holder.text3.setText(values2.get(position).toString());
        
        // The state is always set, checked or not, because a recycled box would otherwise keep the
        // previous row's tick; null or any value other than "yes" leaves it unchecked.
        if(activateList.get(position) != null && activateList.get(position).equals("yes")) {
        	holder.ck.setChecked(true);
        }else {
        	holder.ck.setChecked(false);
        }
        // The listener finds its row through the box id, so a box bound at position 3 gets id 3
        // and reads index 3 from every list.
        holder.ck.setId(position);

        // A new listener replaces the old one on each bind, so a recycled box never acts for the
        // row it showed before.
        holder.ck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					CheckBox scb = (CheckBox) v;
					int row = v.getId();
					System.out.println(row);
					// Builds a "modify" record from this row's values. Activation follows the box's
					// state after the click, and activateList keeps it for the row's next bind.
					EachAlarmSetting eas = new EachAlarmSetting();
			    	eas.setAction("modify");
			    	eas.setAlWeekdays(values2.get(row));
			    	eas.setAlTimeDuration(items.get(row));
			    	eas.setAlPriorMinute(values.get(row));
			    	eas.setRouteId(routeIdList.get(row));
			    	eas.setRouteNo(routeNoList.get(row));
			    	eas.setRouteDirection(routeDirectionList.get(row));
			    	eas.setRouteStopName(stopNameList.get(row));
			    	eas.setAlFunction("cont");
					if(scb.isChecked()) {
			        	eas.setAlActivate("yes");
			        }else {
			        	eas.setAlActivate("no");
			        }
			        // If the update throws, the catch below skips the activateList write, and the
			        // row keeps its old value in memory.
			        db.updateEachAlarmSetting(eas);
			        activateList.set(row, eas.getAlActivate());
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
        return convertView;  
    }  
    
    /**
     * Holds a row's child views, so rebinding a recycled view does not search the view tree again.
     */
    private class ViewHolder {  
        TextView routeId, routeDirectionName, stopName, text1, text2, text3;  
        CheckBox ck;  
    } 
    
}

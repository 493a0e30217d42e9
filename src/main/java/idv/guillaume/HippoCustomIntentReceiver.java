/*
 * Handles broadcasts whose action equals HIPPO_ON_SERVICE_001 by creating a SqliteDao once per
 * receiver instance; it takes no other action.
 */
package idv.guillaume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import idv.guillaume.dao.SqliteDao;

public class HippoCustomIntentReceiver extends BroadcastReceiver {

	public SqliteDao db;
	
	public static final String HIPPO_SERVICE_IDENTIFIER = "HIPPO_ON_SERVICE_001";
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(HIPPO_SERVICE_IDENTIFIER)) {
			
			if(db == null) 
				db = new SqliteDao(context);
			
		}
		
	}
	

}

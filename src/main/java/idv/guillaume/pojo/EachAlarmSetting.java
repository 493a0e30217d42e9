/*
 * Serializable bean for one alarm entry: route, direction, stop and city fields, options prefixed
 * al, an action string and an int position.
 */
package idv.guillaume.pojo;

import java.io.Serializable;

public class EachAlarmSetting implements Serializable
{
	/**
	 * Fixed so serialized copies stay readable after recompiling; changing it makes older
	 * serialized objects fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 3620191838373564219L;
	private String routeId;
	private String routeNo;
	private String routeDirection;
	private String routeDirectionName;
	private String routeStopName;
	private String routeCity;
	/**
	 * The options are kept as text rather than numbers or booleans, so any parsing is left to the
	 * code that reads them.
	 */
	private String alWeekdays;
	private String alTimeDuration;
	private String alPriorMinute;
	private String alFunction;
	private String alActivate;
	private String alCptime;
	private String action;
	/**
	 * Plain int, so it defaults to 0 until set, unlike the String fields, which default to null.
	 */
	private int position;

	public String getRouteId()
	{
		return routeId;
	}

	public void setRouteId(String routeId)
	{
		this.routeId = routeId;
	}

	public String getRouteNo()
	{
		return routeNo;
	}

	public void setRouteNo(String routeNo)
	{
		this.routeNo = routeNo;
	}

	public String getRouteDirection()
	{
		return routeDirection;
	}

	public void setRouteDirection(String routeDirection)
	{
		this.routeDirection = routeDirection;
	}

	public String getRouteDirectionName()
	{
		return routeDirectionName;
	}

	public void setRouteDirectionName(String routeDirectionName)
	{
		this.routeDirectionName = routeDirectionName;
	}

	public String getRouteStopName()
	{
		return routeStopName;
	}

	public void setRouteStopName(String routeStopName)
	{
		this.routeStopName = routeStopName;
	}

	public String getRouteCity()
	{
		return routeCity;
	}

	public void setRouteCity(String routeCity)
	{
		this.routeCity = routeCity;
	}

	public String getAlWeekdays()
	{
		return alWeekdays;
	}

	public void setAlWeekdays(String alWeekdays)
	{
		this.alWeekdays = alWeekdays;
	}

	public String getAlTimeDuration()
	{
		return alTimeDuration;
	}

	public void setAlTimeDuration(String alTimeDuration)
	{
		this.alTimeDuration = alTimeDuration;
	}

	public String getAlPriorMinute()
	{
		return alPriorMinute;
	}

	public void setAlPriorMinute(String alPriorMinute)
	{
		this.alPriorMinute = alPriorMinute;
	}

	public String getAlFunction()
	{
		return alFunction;
	}

	public void setAlFunction(String alFunction)
	{
		this.alFunction = alFunction;
	}

	public String getAlActivate()
	{
		return alActivate;
	}

	public void setAlActivate(String alActivate)
	{
		this.alActivate = alActivate;
	}

	public String getAlCptime()
	{
		return alCptime;
	}

	public void setAlCptime(String alCptime)
	{
		this.alCptime = alCptime;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * No range check; negative values are stored as given.
	 */
	public void setPosition(int position)
	{
		this.position = position;
	}

}

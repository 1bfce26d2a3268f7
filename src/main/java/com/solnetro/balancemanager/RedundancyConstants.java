/*
 * Holds five int codes, 0 through 4, each naming one kind of object; the class defines only these
 * values and no behavior.
 */
package com.solnetro.balancemanager;

public class RedundancyConstants {
	public static final int OBJECT_TYPE_DIALOG = 0;
	
	public static final int OBJECT_TYPE_ROUTE_INFO_DTO = 1;
	public static final int OBJECT_TYPE_RATE_AND_LEASE_DETAILS_DTO = 2;
	public static final int OBJECT_TYPE_RATE_DTO = 3;
	public static final int OBJECT_TYPE_LEASE_DTO = 4;
}

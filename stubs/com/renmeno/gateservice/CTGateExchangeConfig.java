// Stand-in for the LG gate helper's Exchange account description (see ICTGateService).
package com.renmeno.gateservice;

public class CTGateExchangeConfig {
	public String emailAddress, serverAddress, userName, domain, password, displayName;
	public boolean useSsl, syncContacts, syncCalendar, syncEmail, syncTasks, smimeSign, smimeEncrypt;
	public int syncSchedule, offPeakSchedule, roamingSchedule, conflictPriority, emailPastDays, calendarPastDays,
			syncInterval, emailSizeLimit, attachmentSizeLimit;
}

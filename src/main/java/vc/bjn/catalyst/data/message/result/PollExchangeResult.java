package vc.bjn.catalyst.data.message.result;

import java.util.Map;

/**
 * Answer to PollExchange. It carries an enterprise ID and a map from string keys to
 * CalendarDownloadResult values.
 */
public class PollExchangeResult extends RemoteResult {
	private String enterpriseId;
	/**
	 * Each value holds either meetings or an error for its own key, so the entries can fail or
	 * succeed separately.
	 */
	private Map<String, CalendarDownloadResult> calendarDownloadResults;

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public Map<String, CalendarDownloadResult> getCalendarDownloadResults() {
		return calendarDownloadResults;
	}

	public void setCalendarDownloadResults(Map<String, CalendarDownloadResult> calendarDownloadResults) {
		this.calendarDownloadResults = calendarDownloadResults;
	}
}

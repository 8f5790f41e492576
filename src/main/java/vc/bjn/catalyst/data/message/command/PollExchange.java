package vc.bjn.catalyst.data.message.command;

import java.util.List;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.PollExchangeResult;

/**
 * Command carrying an enterprise ID and a list of endpoints. PollExchangeResult answers it with an
 * enterprise ID and a map of CalendarDownloadResult values.
 */
public class PollExchange extends RemoteCommand<PollExchangeResult> {
	private String enterpriseId;
	private List<Endpoint> endpoints;

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public List<Endpoint> getEndpoints() {
		return endpoints;
	}

	public void setEndpoints(List<Endpoint> endpoints) {
		this.endpoints = endpoints;
	}
}

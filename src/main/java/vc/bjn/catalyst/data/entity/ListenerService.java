/*
 * Plain bean for a listener service, with a string ID and a name.
 */
package vc.bjn.catalyst.data.entity;

public class ListenerService implements Identifiable {
	private String id;
	private String name;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

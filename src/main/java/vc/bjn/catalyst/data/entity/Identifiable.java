/*
 * Common contract for entities that carry a string ID.
 */
package vc.bjn.catalyst.data.entity;

public interface Identifiable {
	String getId();
}

/*
 * Holds role names in two forms: with the ROLE_ prefix at top level, and without it in
 * SpringSecurity. Keep each pair in step.
 */
package vc.bjn.catalyst.common.enums;

public interface SecurityRoles {
	String ADMIN = "ROLE_ADMIN";
	String READWRITE = "ROLE_READWRITE";
	String READONLY = "ROLE_READONLY";
	
	public interface SpringSecurity {
		String ADMIN = "ADMIN";
		String READWRITE = "READWRITE";
		String READONLY = "READONLY";
	}
}

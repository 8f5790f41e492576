/*
 * Checked exceptions for misuse of entity CRUD operations: a missing entity, one that cannot be
 * changed, or invalid input. NotFound and Unmodifiable build their message from the entity class's
 * simple name and the id, and they keep both values in public fields for handlers to read.
 */
package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Identifiable;

/**
 * Exceptions relating to a misuse of CRUD-related operations.
 */
public class EntityException extends Exception {
	private static final long serialVersionUID = 1L;
	public Identifiable entity;

	/**
	 * Protected, so the only base constructor open outside subclasses takes both a message and a
	 * cause.
	 */
	protected EntityException(String message) {
		super(message);
	}
	
	protected EntityException(Throwable cause) {
		super(cause);
	}
	
	public EntityException(String message, Throwable cause) {
		super(message, cause);
	}

	public static class NotFound extends EntityException {
		private static final long serialVersionUID = 1L;
		public Class<? extends Identifiable> entityClass;
		public String id;

		public NotFound(Class<? extends Identifiable> entityClass, String id) {
			// For example, class Endpoint with id 42 gives "No Endpoint found with id = 42". A
			// null entityClass throws NullPointerException here.
			super("No " + entityClass.getSimpleName() + " found with id = " + id);
			this.entityClass = entityClass;
			this.id = id;
		}
	}

	public static class Unmodifiable extends EntityException {
		private static final long serialVersionUID = 1L;
		public Class<? extends Identifiable> entityClass;
		public String id;

		public Unmodifiable(Class<? extends Identifiable> entityClass, String id) {
			super("Cannot modify " + entityClass.getSimpleName() + " " + id);
			this.entityClass = entityClass;
			this.id = id;
		}
	}

	public static class Invalid extends EntityException {
		private static final long serialVersionUID = 1L;

		public Invalid(String message) {
			super(message);
		}
	}
}

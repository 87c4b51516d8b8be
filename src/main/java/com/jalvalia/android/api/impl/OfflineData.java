/*
 * Holds one client object together with its client object type and an operation, as a plain
 * mutable value with getters and setters; nothing is checked, so any field may be null.
 */
package com.jalvalia.android.api.impl;

import com.jalvalia.android.api.IClientObject;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.IClientObjectType.Operation;

public class OfflineData {
	private IClientObjectType clientObjectType;
	private IClientObject clientObject;
	private Operation operation;
	
	/**
	 * Arguments come as type, operation, object, unlike the field order, so callers must pass the
	 * operation second.
	 */
	public OfflineData(IClientObjectType clientObjectType, Operation operation, IClientObject clientObject){
		this.clientObjectType = clientObjectType;
		this.clientObject = clientObject;
		this.operation = operation;
	}

	public IClientObject getClientObject() {
		return clientObject;
	}

	public IClientObjectType getClientObjectType() {
		return clientObjectType;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setClientObject(IClientObject clientObject) {
		this.clientObject = clientObject;
	}

	public void setClientObjectType(IClientObjectType clientObjectType) {
		this.clientObjectType = clientObjectType;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}
}

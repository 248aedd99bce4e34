package com.ibm.security.krb5;

/**
 * The states of a KrbAsReqBuilder: initialised, request sent and reply
 * received, destroyed.
 */
enum BuilderState {
	INIT,
	REQ_OK,
	DESTROYED
}

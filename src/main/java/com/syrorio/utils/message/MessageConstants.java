package com.syrorio.utils.message;

/**
 * Field type codes of the Message wire format, as Message.getType(int) reports them.
 */
public interface MessageConstants
{
	int TYPE_STRING = 0;
	int TYPE_INT = 1;
	int TYPE_LONG = 2;
	int TYPE_DOUBLE = 3;
	int TYPE_MESSAGE = 4;
	int TYPE_DATA = 5;
	/** On the wire only: a null field. Message.getType reports it as a string. */
	int TYPE_NULL = 6;
	int TYPE_BOOLEAN = 7;
}

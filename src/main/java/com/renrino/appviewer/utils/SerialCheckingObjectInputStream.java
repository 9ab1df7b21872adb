/*
 * Object input stream that checks each class descriptor as it is read: when the class loads
 * locally and its serialVersionUID differs from the stream's, the local descriptor is returned
 * instead, so objects written by a differing class version still deserialize. Classes that cannot
 * be loaded keep the stream descriptor.
 */
package com.renrino.appviewer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

//Check the serial version when deserialize class
public class SerialCheckingObjectInputStream extends ObjectInputStream
{
	public SerialCheckingObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	@Override   
	protected ObjectStreamClass readClassDescriptor()
			throws IOException, ClassNotFoundException
	{
		ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
		ObjectStreamClass localClassDescriptor;
		// find a ref to the class (if we can)
		String className = resultClassDescriptor.getName();
		Class localClass = null;
		try
		{
			// A class that cannot be loaded here keeps the stream descriptor and goes through
			// normal resolution.
			localClass = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			CommonUtils.logDebug("No local class for " + className);
			return resultClassDescriptor;
		}
		localClassDescriptor = ObjectStreamClass.lookup(localClass);
		// lookup returns null for classes that are not Serializable, and those keep the stream
		// descriptor.
		if (localClassDescriptor != null)
		{ // only if class implements serializable
			final long localSUID = localClassDescriptor.getSerialVersionUID();
			final long streamSUID = resultClassDescriptor.getSerialVersionUID();
			if (streamSUID != localSUID)
			{
				// on mismatch use the local class descriptor
				CommonUtils.logDebug("Potentially Fatal Deserialization Operation, local serialVersionUID=" + localSUID + ",stream serialVersionID=" + streamSUID + ", using localClassDescriptor");
				return localClassDescriptor;
			}
		}
		return resultClassDescriptor;
	}
}

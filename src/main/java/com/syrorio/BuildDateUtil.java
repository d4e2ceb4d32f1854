/*
 * Holds one fixed build stamp, and getServiceMagicBuildDate always returns that same constant.
 */
package com.syrorio;

/**
 * The build date that both ends of a mini session compare: a link between two different builds
 * is refused.
 */
public class BuildDateUtil
{
	/** The date of this build, yyyyMMddHHmm. */
	private static final long SERVICE_MAGIC_BUILD_DATE = 202612150700L;

	public static long getServiceMagicBuildDate()
	{
		return SERVICE_MAGIC_BUILD_DATE;
	}
}

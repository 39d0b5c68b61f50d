package com.EvteVex;

/**
 * Receives the tags read from a track by a metadata loader.
 */

interface MetadataCallback
{
	/**
	 * @param metadata the track's tags; may be null when none were read.
	 */
	void onMetadataLoaded(TrackInfo metadata);

} // MetadataCallback interface

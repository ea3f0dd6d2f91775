/*
 * Callback that receives a ResponseData when a WebLoader request finishes.
 */
package com.bravovio.web;

public interface ResultListener {
	void onResult( ResponseData response);
}

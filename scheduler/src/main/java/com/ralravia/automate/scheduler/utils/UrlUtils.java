package com.ralravia.automate.scheduler.utils;

import javax.servlet.http.HttpServletRequest;

public class UrlUtils
{
	public static String getSchedulerUrlFromRequest(HttpServletRequest request)
	{
		String uri = request.getRequestURI();
		String url = request.getRequestURL().toString();

		// The request URI is the trailing part of the request URL
		int uriPosition = url.lastIndexOf(uri);
		String schedulerUrlBase = url.substring(0, uriPosition);
		return schedulerUrlBase;
	}
}

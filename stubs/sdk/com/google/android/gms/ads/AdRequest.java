// Stand-in for the AdMob SDK (not served by any registry here): only the members the plugins call.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest
{
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	private final List<String> m_TestDevices;

	private AdRequest(List<String> testDevices)
	{
		m_TestDevices = testDevices;
	}

	public static class Builder
	{
		private final List<String> m_TestDevices = new ArrayList<>();

		public Builder addTestDevice(String deviceID)
		{
			m_TestDevices.add(deviceID);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(new ArrayList<>(m_TestDevices));
		}
	}
}

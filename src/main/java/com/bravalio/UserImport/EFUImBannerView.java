/*
 * Shows rotating banner images from an ad server inside an ImageView and reports clicks and
 * purchases back to that server. The constructor splits the source ID into credentials, sets up
 * the click listener and a main-thread Handler, then starts a worker thread that runs run(). That
 * thread fetches the banner list and every bitmap once, then loops: it shows each banner for its
 * percentage share of one cycle, then hides the view for the share left over. The worker and the
 * Handler share m_CurBannerIndex, m_Bitmap and the visibility flags; the worker changes the view
 * only by posting opcodes 0 (show), 1 (hide) and 2 (draw current bitmap).
 */
package com.bravalio.UserImport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class EFUImBannerView extends ImageView implements Runnable
{
	static final String	C_GooglePlayLink	= "market://details?id=";
	static final String	C_WebServerLink	= "http://ads.example/api/ads/";
	static final String[] C_SpecialApps = {"mobi.mgeek.TunnyBrowser"};

	Activity m_Activity;

	String m_ComID;
	String m_Password;

	boolean m_Visible;
	boolean m_Running;
	/**
	 * Percentage of each cycle during which no banner is shown: 100 minus the sum of the banner
	 * percentages, never below 0.
	 */
	int m_BannerDefaultPro;
	int m_CurBannerIndex;
	/**
	 * Length of one full rotation; each banner's percentage is a share of this.
	 */
	int m_BannerTimePeriod = 60000;		//Period in milliseconds

	int[] m_BannerAppID;
	String[] m_BannerAppName;
	String[] m_BannerURL;
	int[] m_BannerPro;
	Bitmap[] m_Bitmap;

	// UI Event & Windows Handles
	Handler  m_Handler;

	public EFUImBannerView(Activity activity, String sourceID)
	{
		// The view is built on the application context, while m_Activity is kept for starting
		// intents and for the isFinishing check in run().
		super(activity.getApplication());

		m_Activity = activity;
		// sourceID must have at least 10 characters or substring throws; "ABCDEFGHIJsecret" gives
		// comID "ABCDEFGHIJ" and password "secret".
		m_ComID = sourceID.substring(0, 10);
		m_Password = sourceID.substring(10, sourceID.length());

		//Attribute Init
		m_Running = false;
		m_Visible = false;
		m_BannerDefaultPro = 100;
		m_CurBannerIndex = 0;
		m_BannerAppID = null;
		m_BannerAppName = null;
		m_BannerURL = null;
		m_BannerPro = null;
		m_Bitmap = null;

		setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				OnClickV2();
			}
		});

		// The no-argument Handler binds to the constructing thread's looper, so the view updates
		// below run there rather than on the worker thread; msg.obj must always be an Integer
		// opcode.
		m_Handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				//Update the View Accordingly
				int fOpCode = ((Integer)msg.obj).intValue();
				switch(fOpCode)
				{
					case 0:
						setVisibility(View.VISIBLE);
						break;
					case 1:
						setVisibility(View.INVISIBLE);
						break;
					case 2:
						// Reads m_CurBannerIndex when the message is handled, which is after the
						// worker set it.
						setImageBitmap(m_Bitmap[m_CurBannerIndex]);
						invalidate();
						break;
				}
			}
		};

		// Started last so every field above is set before the worker reads it.
		new Thread(this).start();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	public void run()
	{
		// When no banner could be parsed, the view is hidden and m_Running stays false, so the
		// loop is skipped and the thread ends.
		if(!RequestBannerV2())
		{
			try
			{
				Message msg = new Message();
				msg.obj = new Integer(1);
				m_Handler.sendMessage(msg);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		while(m_Running && !m_Activity.isFinishing())
		{
			if(m_Visible)
			{
				// Each banner stays up for its share of the period: a percentage of 25 sleeps
				// 25/100*60000 = 15000 ms.
				for(int index = 0; index < m_BannerPro.length; index++)
				{
					m_CurBannerIndex = index;
					try
					{
						Message msg = new Message();
						msg.obj = new Integer(2);
						m_Handler.sendMessage(msg);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					try
					{
						Thread.sleep((int)(m_BannerPro[index]/100.0*m_BannerTimePeriod));
					}
					catch(Exception e)
					{
					}
				}

				m_Visible = false;
			}
			else
			{
				// With banners at 25 and 40, the leftover 35 hides the view for 21000 ms before
				// showing it again; at 0 the hidden phase is skipped.
				if(m_BannerDefaultPro > 0)
				{
					//Fill up time with invisible banner
					try
					{
						Message msg = new Message();
						msg.obj = new Integer(1);
						m_Handler.sendMessage(msg);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					try
					{
						Thread.sleep((int)(m_BannerDefaultPro/100.0*m_BannerTimePeriod));
					}
					catch(Exception e)
					{
					}

					try
					{
						Message msg = new Message();
						msg.obj = new Integer(0);
						m_Handler.sendMessage(msg);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				m_Visible = true;
			}
		}
	}

	private boolean RequestBanner()
	{
		// Same flow as RequestBannerV2, but for the single-line reply format parsed by
		// OnBannerRequest.
		if(OnBannerRequest())
		{
			m_Bitmap = new Bitmap[m_BannerURL.length];
			for(int index = 0; index < m_BannerURL.length; index++)
			{
				m_Bitmap[index] = getBitmapFromUrl(m_BannerURL[index]);
			}

			m_Visible = true;
			m_Running = true;
		}

		return m_Running;
	}

	/**
	 * Downloads every image in sequence on the worker thread before any rotation starts;
	 * getBitmapFromUrl returns null on failure, so a slot may hold null.
	 */
	private boolean RequestBannerV2()
	{
		if(OnBannerRequestV2())
		{
			m_Bitmap = new Bitmap[m_BannerURL.length];
			for(int index = 0; index < m_BannerURL.length; index++)
			{
				m_Bitmap[index] = getBitmapFromUrl(m_BannerURL[index]);
			}

			m_Visible = true;
			m_Running = true;
		}

		return m_Running;
	}

	private boolean OnBannerRequest()
	{
		String fURL = C_WebServerLink + "onBannerRequest?comID="+m_ComID+"&password="+m_Password;
		boolean fOK = false;

		try
		{
			URL url = new URL(fURL);
			InputStream is = url.openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream fReply = readReply(bis);
			if (fReply.size() > 0)
			{
				// The reply is one caret-separated list with four fields per banner: id, package
				// name, image URL, percentage. Twelve tokens give three banners, and a count that
				// is not a multiple of 4 rejects the whole reply.
				String[] fStrArray = fReply.toString().split("\\^");
				if (fStrArray.length >= 4 && fStrArray.length % 4 == 0)
				{
					int fNumBanner = fStrArray.length / 4;

					m_BannerAppID = new int[fNumBanner];
					m_BannerAppName = new String[fNumBanner];
					m_BannerURL = new String[fNumBanner];
					m_BannerPro = new int[fNumBanner];
					m_BannerDefaultPro = 100;
					for(int index = 0; index < fNumBanner; index++)
					{
						m_BannerAppID[index] = Integer.parseInt(fStrArray[index*4+0]);
						m_BannerAppName[index] = fStrArray[index*4+1];
						m_BannerURL[index] = fStrArray[index*4+2];
						m_BannerPro[index] = Integer.parseInt(fStrArray[index*4+3]);
						m_BannerDefaultPro -= m_BannerPro[index];
					}
					m_BannerDefaultPro = Math.max(0, m_BannerDefaultPro);
					fOK = true;
				}
			}
			bis.close();
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return fOK;
	}

	private boolean OnBannerRequestV2()
	{
		String fURL = C_WebServerLink + "onBannerRequestV2?comID="+m_ComID+"&password="+m_Password;
		boolean fOK = false;

		try
		{
			URL url = new URL(fURL);
			InputStream is = url.openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream fReply = readReply(bis);
			if (fReply.size() > 0)
			{
				// This format has one banner per line as id^imageURL^percentage^packageName.
				// Arrays are sized by line count, so a line without exactly four tokens leaves 0
				// or null in its slot; fOK is set once any line parses.
				String[] fStrLine = fReply.toString().split("\n");

				if (fStrLine.length > 0)
				{
				    m_BannerAppID = new int[fStrLine.length];
					m_BannerAppName = new String[fStrLine.length];
					m_BannerURL = new String[fStrLine.length];
					m_BannerPro = new int[fStrLine.length];
					m_BannerDefaultPro = 100;
				}

				for(int indexBanner = 0; indexBanner < fStrLine.length; indexBanner++)
				{
					String[] fStrToken = fStrLine[indexBanner].split("\\^");

					if (fStrToken.length == 4)
					{
						// A non-numeric id or percentage throws NumberFormatException, which the
						// broad catch below takes, ending the parse at that line.
						m_BannerAppID[indexBanner] = Integer.parseInt(fStrToken[0]);
						m_BannerURL[indexBanner] = fStrToken[1];
						m_BannerPro[indexBanner] = Integer.parseInt(fStrToken[2]);
						m_BannerAppName[indexBanner] = fStrToken[3];
						m_BannerDefaultPro -= m_BannerPro[indexBanner];
						fOK = true;
					}
				}

				m_BannerDefaultPro = Math.max(0, m_BannerDefaultPro);
			}
			bis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return fOK;
	}

	/**
	 * Reads the whole stream in 1 KB chunks until end of stream; the caller closes the stream.
	 */
	private static ByteArrayOutputStream readReply(InputStream is) throws IOException
	{
		ByteArrayOutputStream fReply = new ByteArrayOutputStream();
		int bytesRead = -1;
		byte[] buffer = new byte[1024];
		while ((bytesRead = is.read(buffer)) != -1)
		{
			fReply.write(buffer, 0, bytesRead);
		}
		return fReply;
	}

	private void OnClick()
	{
		try
		{
			// The click is reported with a blocking request with 10 s timeouts; its response body
			// is not read.
			String fURL = C_WebServerLink +
				"onClick?comID="+m_ComID+"&password="+m_Password+
				"&macAddress="+getmacAddress(m_Activity)+
				"&productID="+m_BannerAppID[m_CurBannerIndex]+
				"&deviceID="+getDeviceID()+"&sourceAppID="+getAppID(m_Activity);
			URL url = new URL(fURL);
			URLConnection fCon = url.openConnection();
			fCon.setConnectTimeout(10000);
			fCon.setReadTimeout(10000);
			InputStream is = fCon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bis.close();
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		// Opens the store page for the clicked banner's package; packages in C_SpecialApps also
		// get a referrer query appended.
		String fURLLink = C_GooglePlayLink + m_BannerAppName[m_CurBannerIndex];
		if(IsSpecialApps(m_BannerAppName[m_CurBannerIndex]))
		{
			fURLLink = fURLLink +
				"&referrer=utm_source"+"%3D"+"adnetwork%26utm_medium%3Dcpc%26utm_campaign%3Dadnetwork";
		}

		try
		{
			Intent httpIntent = new Intent("android.intent.action.VIEW");
			httpIntent.setData(Uri.parse(fURLLink));
			m_Activity.startActivity(httpIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void OnClickV2()
	{
		try
		{
			// Here the click URL is not fetched in the background but handed to whichever activity
			// handles VIEW for it. Clicking before the banner arrays are filled throws inside this
			// try and is only logged.
			String fURL = C_WebServerLink +
				"onClickV2?comID="+m_ComID+"&password="+m_Password+
				"&macAddress="+getmacAddress(m_Activity)+
				"&productID="+m_BannerAppID[m_CurBannerIndex]+
				"&deviceID="+getDeviceID()+"&sourceAppID="+getAppID(m_Activity);

			Intent httpIntent = new Intent("android.intent.action.VIEW");
			httpIntent.setData(Uri.parse(fURL));
			m_Activity.startActivity(httpIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Static so it can run without a banner view; it reports the host app's package name and MAC
	 * value with blocking I/O on the calling thread.
	 */
	public static void OnPurchase(Activity iActivity)
	{
		try
		{
			String fURL = C_WebServerLink + "onPurchase?macAddress="+getmacAddress(iActivity) +
				"&productDesp="+getAppID(iActivity);
			URL url = new URL(fURL);
			URLConnection fCon = url.openConnection();
			fCon.setConnectTimeout(10000);
			fCon.setReadTimeout(10000);
			InputStream is = fCon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bis.close();
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	private boolean IsSpecialApps(String iAppName)
	{
		boolean fIs = false;
		for(int index = 0; index < C_SpecialApps.length; index++)
		{
			// Exact, case-sensitive comparison against each entry.
			if(C_SpecialApps[index].compareTo(iAppName) == 0)
			{
				fIs = true;
				break;
			}
		}

		return fIs;
	}

	private Bitmap getBitmapFromUrl(String imgUrl)
	{
		Bitmap bitmap = null;
		try
		{
			URL url = new URL(imgUrl);
			URLConnection fCon = url.openConnection();
			// Image downloads allow 60 s each to connect and to read, six times the click-report
			// timeouts.
			fCon.setConnectTimeout(60000);
			fCon.setReadTimeout(60000);
			InputStream is = fCon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return bitmap;
	}

	private static long getmacAddress(Activity iActivity)
	{
		long fMacAddress = 0;

		try
		{
			WifiManager wimanager = (WifiManager)iActivity.getSystemService(Context.WIFI_SERVICE);
			// Colons are stripped and the rest parsed as hex, so "00:11:22:33:44:55" becomes
			// 0x001122334455; any failure, such as a missing address, leaves 0.
			fMacAddress = Long.parseLong(wimanager.getConnectionInfo().getMacAddress().replace(":", ""), 16);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return fMacAddress;
	}

	private static String getAppID(Activity iActivity)
	{
		String fAppID = "";

		try
		{
			fAppID = iActivity.getApplicationContext().getPackageName();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return fAppID;
	}

	private static String getDeviceID()
	{
		String fDeviceID = "";

		try
		{
			// Produces "Manufacturer(Model)"; String.valueOf turns a null field into "null" rather
			// than throwing.
			fDeviceID = String.valueOf(Build.MANUFACTURER) + "(" + String.valueOf(Build.MODEL) + ")";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return fDeviceID;
	}
}

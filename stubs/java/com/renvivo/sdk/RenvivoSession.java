// Stand-in for the maker's native SDK: the session with the platform server, plain HTTP to the stand-in server.
package com.renvivo.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RenvivoSession {
	private static final RenvivoSession instance = new RenvivoSession();

	private final List<Handler> mHandlers = new ArrayList<Handler>();
	private volatile String mHost = "";
	private volatile int mPort;
	private volatile int mSessionId;
	private volatile int mMaxStream;
	private volatile int mRightMask;
	private volatile List<RenvivoNode> mNodes = new ArrayList<RenvivoNode>();
	private volatile List<RenvivoCamera> mCameras = new ArrayList<RenvivoCamera>();

	public static RenvivoSession shareInstance() {
		return instance;
	}

	public void Login(String host, int port, final String user, final String pwd) {
		mHost = host;
		mPort = port;
		new Thread() {
			public void run() {
				try {
					String[] v = text(get(url("/login?user=" + enc(user) + "&pwd=" + enc(pwd)))).trim().split(" ");
					int id = Integer.parseInt(v[0]);
					loadTree(id);
					mMaxStream = Integer.parseInt(v[1]);
					mRightMask = Integer.parseInt(v[2]);
					mSessionId = id;
					send(mHandlers, event(773));
				} catch (Refused e) {
					send(mHandlers, event(774, e.code == 403 ? 514 : 513));
				} catch (Exception e) {
					send(mHandlers, event(774, 513));
				}
			}
		}.start();
	}

	public void Refresh() {
		new Thread() {
			public void run() {
				try {
					loadTree(mSessionId);
					send(mHandlers, event(773));
				} catch (Exception e) {
					send(mHandlers, event(771));
				}
			}
		}.start();
	}

	public void Logout() {
		if (mSessionId == 0) {
			return;
		}
		final String url = url("/logout?session=" + mSessionId);
		mSessionId = 0;
		mMaxStream = 0;
		mRightMask = 0;
		mNodes = new ArrayList<RenvivoNode>();
		mCameras = new ArrayList<RenvivoCamera>();
		new Thread() {
			public void run() {
				try {
					get(url);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void loadTree(int id) throws IOException {
		List<RenvivoNode> nodes = new ArrayList<RenvivoNode>();
		List<RenvivoCamera> cameras = new ArrayList<RenvivoCamera>();
		for (String line : text(get(url("/tree?session=" + id))).split("\r?\n")) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("node") && f.length >= 4) {
				RenvivoNode n = new RenvivoNode();
				n.Key = f[1];
				n.Parent = f[2];
				n.Name = f[3];
				nodes.add(n);
			} else if (f[0].equals("camera") && f.length >= 7) {
				RenvivoCamera c = new RenvivoCamera();
				c.Key = f[1];
				c.Parent = f[2];
				c.Name = f[3];
				c.isOnline = f[4].equals("1");
				c.x = f[5];
				c.y = f[6];
				cameras.add(c);
			}
		}
		mNodes = nodes;
		mCameras = cameras;
	}

	public RenvivoNode[] GetNode(String key) {
		List<RenvivoNode> list = new ArrayList<RenvivoNode>();
		for (RenvivoNode n : mNodes) {
			if (n.Parent.equals(key)) {
				list.add(n);
			}
		}
		return list.isEmpty() ? null : list.toArray(new RenvivoNode[0]);
	}

	public RenvivoCamera[] GetCamera(String key) {
		List<RenvivoCamera> list = new ArrayList<RenvivoCamera>();
		for (RenvivoCamera c : mCameras) {
			if (c.Parent.equals(key)) {
				list.add(c);
			}
		}
		return list.isEmpty() ? null : list.toArray(new RenvivoCamera[0]);
	}

	public int GetNodeCount(String key) {
		RenvivoNode[] a = GetNode(key);
		return a == null ? 0 : a.length;
	}

	public int GetCameraCount(String key) {
		RenvivoCamera[] a = GetCamera(key);
		return a == null ? 0 : a.length;
	}

	public int GetMaxStream() {
		return mMaxStream;
	}

	public int GetRightMask() {
		return mRightMask;
	}

	public int GetSessionId() {
		return mSessionId;
	}

	public void addHandler(Handler h) {
		add(mHandlers, h);
	}

	public void removeHandler(Handler h) {
		synchronized (mHandlers) {
			mHandlers.remove(h);
		}
	}

	static void add(List<Handler> handlers, Handler h) {
		synchronized (handlers) {
			if (!handlers.contains(h)) {
				handlers.add(h);
			}
		}
	}

	void sendEvent(int event) {
		send(mHandlers, event(event));
	}

	String url(String path) {
		return "http://" + mHost + ":" + mPort + path;
	}

	static class Refused extends IOException {
		final int code;

		Refused(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}

	/** Body of a GET; a status other than 200 throws Refused. */
	static byte[] get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		try {
			if (c.getResponseCode() != 200) {
				throw new Refused(c.getResponseCode());
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			c.disconnect();
		}
	}

	static String text(byte[] body) throws IOException {
		return new String(body, "UTF-8");
	}

	static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	static void write(String file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	static Bundle event(int event) {
		Bundle b = new Bundle();
		b.putInt("event", event);
		return b;
	}

	static Bundle event(int event, int wparam) {
		Bundle b = event(event);
		b.putInt("wparam", wparam);
		return b;
	}

	static void send(List<Handler> handlers, Bundle data) {
		List<Handler> copy;
		synchronized (handlers) {
			copy = new ArrayList<Handler>(handlers);
		}
		for (Handler h : copy) {
			Message msg = Message.obtain();
			msg.setData(new Bundle(data));
			h.sendMessage(msg);
		}
	}
}

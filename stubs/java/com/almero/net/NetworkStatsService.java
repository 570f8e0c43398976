package com.almero.net;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Stand-in for the device's network stats service. It answers, through INetworkStatsService and
 * INetworkStatsSession, the mobile and Wi-Fi bytes of each uid that it was given: uid to
 * {mobile bytes, Wi-Fi bytes}. Only the members the app calls are answered.
 */
public class NetworkStatsService {

	public static INetworkStatsService create(final Map<Integer, long[]> bytes) {
		final INetworkStatsSession session = (INetworkStatsSession) proxy(INetworkStatsSession.class,
				new InvocationHandler() {
					@Override
					public Object invoke(Object p, Method method, Object[] args) {
						if (method.getName().equals("getSummaryForAllUid")) {
							return summary(bytes, ((NetworkTemplate) args[0]).getMatchRule());
						}
						return null;
					}
				});
		return (INetworkStatsService) proxy(INetworkStatsService.class, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method method, Object[] args) {
				return method.getName().equals("openSession") ? session : null;
			}
		});
	}

	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** The uids with traffic on the template's network: mobile, or else Wi-Fi. */
	private static NetworkStats summary(Map<Integer, long[]> bytes, int matchRule) {
		int column = matchRule == NetworkTemplate.MATCH_MOBILE ? 0 : 1;
		NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), bytes.size());
		for (Map.Entry<Integer, long[]> entry : bytes.entrySet()) {
			long total = entry.getValue()[column];
			if (total > 0) {
				stats.insertEntry(null, entry.getKey(), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
						total / 2, 1, total - total / 2, 1, 0);
			}
		}
		return stats;
	}
}

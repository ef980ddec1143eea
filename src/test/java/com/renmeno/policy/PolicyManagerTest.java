package com.renmeno.policy;

import static org.junit.Assert.assertEquals;

import com.renmeno.clientAPI.ContactStore;
import com.renmeno.clientAPI.MessageBody;
import com.renmeno.clientAPI.MessageSender;
import com.renmeno.location.AppInfo;
import com.renmeno.location.ContactList;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PolicyManagerTest {
	private final List<String> calls = new ArrayList<>();

	private <T> T recorder(Class<T> type, Object result) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
			StringBuilder b = new StringBuilder(m.getName());
			for (Object a : args == null ? new Object[0] : args) {
				b.append(' ').append(a instanceof AppInfo ? ((AppInfo) a).id : a instanceof MessageBody ? ((MessageBody) a).camera : a);
			}
			calls.add(b.toString());
			return result;
		}));
	}

	private static AppInfo app(String id) {
		AppInfo a = new AppInfo();
		a.id = id;
		return a;
	}

	private static ContactList list(String... ids) {
		ContactList l = new ContactList();
		for (String id : ids) l.add(app(id));
		return l;
	}

	@Test
	public void monitoredAppsLoseTheirPermissionsUntilTheyAreNoLongerListed() {
		PolicyManager pm = new PolicyManager(null, recorder(MessageSender.class, null));
		ContactStore installed = recorder(ContactStore.class, new AppInfo[] {app("a"), app("b")});
		pm.applyPolicies(list("a", "c"), installed);
		assertEquals("[setDefaultPolicy true, getAll, setPolicy a false]", calls.toString());

		calls.clear();
		pm.applyAppPolicy("c");
		pm.applyAppPolicy("b");
		pm.applyPolicies(list(), installed);
		assertEquals("[setPolicy c false, removePolicy a, removePolicy c, getAll]", calls.toString());
	}
}

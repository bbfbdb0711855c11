/*
 * Provides a description of name/version pairs: the injected ComponentInfo set is formatted once
 * at construction, and the current ComponentRegistry entries are formatted and appended on each
 * call.
 */
package app.inject;

import java.util.Iterator;
import java.util.Set;

import app.component.Component;
import app.component.Dependency;

public class UserAgentProvider implements DescriptionProvider {
	private final ComponentRegistry store;
	private final String description;

	public static Component component() {
		return Component.builder(DescriptionProvider.class)
			.add(Dependency.setOf(ComponentInfo.class))
			.factory(
				c -> new UserAgentProvider(
					c.setOf(ComponentInfo.class), ComponentRegistry.getInstance()
				)
			)
			.build();
	}

	UserAgentProvider(Set<ComponentInfo> components, ComponentRegistry store) {
		this.description = describe(components);
		this.store = store;
	}

	/**
	 * Joins entries with single spaces in iterator order, e.g. a 1.0 and b 2 give "a/1.0 b/2"; an
	 * empty set gives "".
	 */
	private static String describe(Set<ComponentInfo> components) {
		StringBuilder sb = new StringBuilder();
		Iterator<ComponentInfo> i = components.iterator();
		while (i.hasNext()) {
			ComponentInfo sl = i.next();
			sb.append(sl.getName());
			sb.append('/');
			sb.append(sl.getVersion());
			if (i.hasNext()) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	@Override
	public String getDescription() {
		if (store.getComponents().isEmpty())
			return description;
		return description + ' ' + describe(store.getComponents());
	}
}

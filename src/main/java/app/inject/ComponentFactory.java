/*
 * Builds components that contribute ComponentInfo entries to a set: one with a fixed name and
 * version, and one whose version a ValueMapper computes from the Context it declares as a required
 * dependency.
 */
package app.inject;

import android.content.Context;

import app.component.Component;
import app.component.Dependency;

public abstract class ComponentFactory {

	public static Component fixedComponent(final String name, final String version) {
		return Component.intoSet(ComponentInfo.create(name, version), ComponentInfo.class);
	}

	public interface ValueMapper {
		String map(Object context);
	}

	public static Component contextComponent(
		final String name, final ValueMapper valueMapper
	) {
		return Component.intoSetBuilder(ComponentInfo.class)
			.add(Dependency.required(Context.class))
			.factory(c -> {
					Context context = (Context) c.get(Context.class);
					return ComponentInfo.create(name, valueMapper.map(context));
				}
			).build();
	}
}

package vc.bjn.catalyst.data.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives a copy of a list of entities with the details that may not be shown left out.
 */
public abstract class AbstractEntityListFilter<T> {

	public List<T> filter(List<T> entities) {
		List<T> filtered = new ArrayList<>(entities.size());
		for (T entity : entities) {
			filtered.add(filter(entity));
		}
		return filtered;
	}

	protected abstract T filter(T entity);
}

/*
 * Contract for a table-backed cache that can be reloaded and reports its table name.
 */
package repository;

public interface Repository {
	public void reload(boolean reloadAll);
	public String getTableName();
}

/*
 * Holds a favourite's host, optional name, version and integer id. The constructor fixes version
 * at 1 and takes the id from a host comparison, otherwise from Random, which can be negative or
 * repeat.
 */
package unnamed;

import java.util.Random;

public final class FavouriteSettings {
	private int version;
	private String host;
	private String name;
	private int uniqueId;
	public FavouriteSettings(String id) {
		host = id;
		version = 1;
		if (host.equals("maker.example") && version ==1)
			uniqueId = 0x1DB;
		else if (host.equals("partner.example") && version == 2)
			uniqueId = 0xE9;
		else
		uniqueId = new Random().nextInt();
	}
	public final int getVersion() {return version;}
	public final void setName(String name) {this.name = name;}
	public final String getHost() {return host;}
	public final String getName() {return name;}
	public final int getUniqueId() {return uniqueId;}
}

/*
 * Maps rights levels to rank tags: below 11 gives NOT_A_MEMBER, and higher rights r give the
 * constant at ordinal r - 10, so 12 gives SUPER.
 */
package com.taldafen.client.model;

public enum Ranks {
	
	NOT_A_MEMBER(""),
	REGULAR("@do1@"),
	SUPER("@do2@"),
	EXTREME("@do3@"),
	MAGNIFICENT("@do4@"),
	LEGENDARY("@do5@"),
	SPONSOR("@do6@"),
	TOP_DONATOR("@do7@"),
	SMALL_DONATOR("@do8@");
	
	private String rankId;
	
	private Ranks(final String str) {
		this.rankId = str;
	}
	
	public String getRankId() {
		return this.rankId;
	}
	
	public static Ranks forRights(int rights) {
		if(rights < 11) {
			return NOT_A_MEMBER;
		}
		// Rights above 18 fall past the nine constants and throw.
		return Ranks.values()[rights-10];
	}
	public int getRights() {
		return this.ordinal()+10;
	}

}

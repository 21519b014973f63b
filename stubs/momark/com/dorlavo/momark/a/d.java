/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.a;

public class d implements Cloneable {
	public final a V = new a();
	public final b I = new b();

	public static d Code() {
		return new d();
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public static class a {
		public String V() {
			return "";
		}

		public int B() {
			return 0;
		}

		/** No ad is served, so every exchange ends in an error. */
		public int C() {
			return 1;
		}
	}

	public static class b {
		public void Code(int i) {
		}
	}
}

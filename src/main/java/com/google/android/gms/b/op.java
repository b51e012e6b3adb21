package com.google.android.gms.b;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

public abstract class op<T> {
	private static final Object lock = new Object();
	private static Lookups lookups = null;
	private static int e = 0;
	private static String f = "com.google.android.providers.gsf.permission.READ_GSERVICES";
	protected final String a;
	protected final T b;
	private T g = null;

	/**
	 * Key is looked up by the subclasses' lookup methods; defaultValue is handed along as the
	 * fallback.
	 */
	protected op(String key, T defaultValue) {
		this.a = key;
		this.b = defaultValue;
	}

	public static op<Integer> a(String key, Integer defaultValue) {
		return new op<Integer>(key, defaultValue) {
			// The name argument is ignored; the lookup always uses this instance's key a and
			// default b.
			protected Integer lookup(String name) {
				return lookups.get(this.a, this.b);
			}

			protected Integer a(String name) {
				return this.lookup(name);
			}
		};
	}

	public static op<Long> a(String key, Long defaultValue) {
		return new op<Long>(key, defaultValue) {
			protected Long lookup(String name) {
				return lookups.get(this.a, this.b);
			}

			protected Long a(String name) {
				return this.lookup(name);
			}
		};
	}

	public static op<String> a(String key, String defaultValue) {
		return new op<String>(key, defaultValue) {
			protected String lookup(String name) {
				return lookups.get(this.a, this.b);
			}

			protected String a(String name) {
				return this.lookup(name);
			}
		};
	}

	/**
	 * Sets the lookups once, to ones that read the Google services settings provider through the
	 * context's ContentResolver. A key with no provider, no row or a value that does not parse
	 * gives the default.
	 */
	public static void b(Context context) {
		synchronized (lock) {
			if (lookups != null) {
				return;
			}
			final ContentResolver resolver = context.getContentResolver();
			lookups = new Lookups() {
				private String query(String key) {
					Cursor cursor = resolver.query(Uri.parse("content://com.google.android.gsf.gservices"),
							null, null, new String[]{key}, null);
					if (cursor == null) {
						return null;
					}
					try {
						return cursor.moveToFirst() ? cursor.getString(1) : null;
					} finally {
						cursor.close();
					}
				}

				public Integer get(String key, Integer defaultValue) {
					try {
						return Integer.valueOf(query(key));
					} catch (NumberFormatException ex) {
						return defaultValue;
					}
				}

				public Long get(String key, Long defaultValue) {
					try {
						return Long.valueOf(query(key));
					} catch (NumberFormatException ex) {
						return defaultValue;
					}
				}

				public String get(String key, String defaultValue) {
					String value = query(key);
					return value == null ? defaultValue : value;
				}
			};
		}
	}

	protected abstract T a(String name);

	/**
	 * Gives the default until b(Context) has set the lookups.
	 * If the first lookup throws SecurityException, it is retried once with the binder calling
	 * identity cleared, so it runs as this process. The identity is restored in finally even if
	 * the retry throws.
	 */
	public final T a() {
		if (lookups == null) {
			return this.b;
		}
		try {
			return this.a(this.a);
		} catch (SecurityException ex) {
			long identity = Binder.clearCallingIdentity();
			try {
				return this.a(this.a);
			} finally {
				Binder.restoreCallingIdentity(identity);
			}
		}
	}

	private interface Lookups {
		Integer get(String key, Integer defaultValue);

		Long get(String key, Long defaultValue);

		String get(String key, String defaultValue);
	}
}

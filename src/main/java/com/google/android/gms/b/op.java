package com.google.android.gms.b;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

public abstract class op<T> {
	private static final Object c = new Object();
	private static op.a d = null;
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
			protected Integer b(String name) {
				return d.a(this.a, (Integer)this.b);
			}

			protected Integer a(String name) {
				return this.b(name);
			}
		};
	}

	public static op<Long> a(String key, Long defaultValue) {
		return new op<Long>(key, defaultValue) {
			protected Long b(String name) {
				return d.a(this.a, (Long)this.b);
			}

			protected Long a(String name) {
				return this.b(name);
			}
		};
	}

	public static op<String> a(String key, String defaultValue) {
		return new op<String>(key, defaultValue) {
			protected String b(String name) {
				return d.a(this.a, (String)this.b);
			}

			protected String a(String name) {
				return this.b(name);
			}
		};
	}

	/**
	 * Sets d once, to lookups that read the Google services settings provider through the
	 * context's ContentResolver. A key with no provider, no row or a value that does not parse
	 * gives the default.
	 */
	public static void b(Context context) {
		synchronized (c) {
			if (d != null) {
				return;
			}
			final ContentResolver resolver = context.getContentResolver();
			d = new a() {
				private String b(String key) {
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

				public Integer a(String key, Integer defaultValue) {
					try {
						return Integer.valueOf(b(key));
					} catch (NumberFormatException ex) {
						return defaultValue;
					}
				}

				public Long a(String key, Long defaultValue) {
					try {
						return Long.valueOf(b(key));
					} catch (NumberFormatException ex) {
						return defaultValue;
					}
				}

				public String a(String key, String defaultValue) {
					String value = b(key);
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
		if (d == null) {
			return this.b;
		}
		try {
			return this.a(this.a);
		} catch (SecurityException ex) {
			long identity = Binder.clearCallingIdentity();
			try {
				Object value = this.a(this.a);
				return (T) value;
			} finally {
				Binder.restoreCallingIdentity(identity);
			}
		}
	}

	private interface a {
		Integer a(String key, Integer defaultValue);

		Long a(String key, Long defaultValue);

		String a(String key, String defaultValue);
	}
}

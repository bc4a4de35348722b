/*
 * Holds a slash-separated path as a string with no leading or trailing slashes, the empty string
 * meaning root. Setters pass their input through cleanPathname, and the string getters add slashes
 * back as asked: toString yields "/a/b/", or "/" for root. Level methods split on or walk back
 * over the separator, and resolve applies "." and ".." segments relative to a reference path.
 */
package com.fenmeren.shared.main.file_stuff;

public final class Path
	{
	public static final char DIV_CHR = '/';
	public static final String DIV_STR = "/";
	public static final String PATH_CUR = ".";
	public static final String PATH_BACK = "..";
	private static final String EMPTY_STRING = "";
	/**
	 * Never null: constructors and setters store a cleaned or empty string.
	 */
	private String path;

	public Path()
		{
		gotoRoot();		
		}

	public Path(String s_path)
		{
		setPath(s_path);
		}

	public Path(String parent, String sub)
		{
		this(parent);
		addLevel(sub);
		}

	public Path(Path clonee)
		{
		// Copies the stored string as is; a null source yields root.
		this.path = (clonee != null ? clonee.path : EMPTY_STRING);
		}

	public Path(Path parent, String sub)
		{
		this(parent);
		addLevel(sub);
		}

	@Override
	public final Path clone()
		{
		return new Path(path);
		}

	public static final Path clone(Path old)
		{
		return (old != null ? old.clone() : new Path());
		}

	public final void setPath(String s_path)
		{
		path = cleanPathname(s_path);
		}

	public final String getPathString()
		{
		// "a/b" gives "/a/b/"; root gives a single "/".
		return (path.isEmpty() ? DIV_STR : DIV_STR + path + DIV_STR);
		}

	public final String getAbsString()
		{
		return (getString(true, false));
		}

	public final String getEndString()
		{
		return (getString(false, true));
		}

	public final String getRawString()
		{
		return path;
		}

	/**
	 * Root gives "/" if either slash is asked for, else ""; ("a/b", true, false) gives "/a/b".
	 */
	public final String getString(final boolean start_slash, final boolean end_slash)
		{
		StringBuilder sb = new StringBuilder();
		if (path.isEmpty())
			{
			if (start_slash || end_slash) sb.append(DIV_CHR);
			}
		else
			{
			if (start_slash) sb.append(DIV_CHR);
			sb.append(path);
			if (end_slash) sb.append(DIV_CHR);
			}
		return sb.toString();
		}

	public final boolean isRoot()
		{
		return (path.isEmpty());
		}

	public static final boolean isRoot(Path thiz)
		{
		return (thiz == null || thiz.isRoot());
		}

	public static final boolean isRoot(String thiz)
		{
		return (thiz == null || cleanPathname(thiz).isEmpty());
		}

	public final void gotoRoot()
		{
		path = EMPTY_STRING;
		}

	public final String getFirstLevel()
		{
		if (path.isEmpty()) return null;
		int idx = path.indexOf(DIV_CHR);
		return (idx == -1 ? path : path.substring(0, idx));
		}
	
	public final String getLastLevel()
		{
		if (path.isEmpty()) return null;
		int idx = path.lastIndexOf(DIV_CHR);
		return (idx == -1 ? path : (path.substring(idx + 1)));
		}

	/**
	 * The token is cleaned first, so "/c/" adds "c"; an empty token leaves the path unchanged and
	 * returns false. Inner slashes in a token add several levels at once.
	 */
	public final boolean addLevel(String token)
		{
		token = cleanPathname(token);
		if (token.isEmpty()) return false;
		if (path.isEmpty()) path = token;
		else path = path + DIV_STR + token;
		return true;
		}

	public final boolean upLevel()
		{
		return (upLevel(1) == 1);		
		}

	public final int upLevel(final int times)
		{
		if (times <= 0 || path.isEmpty()) return 0;	// nothing changed..
		// Each pass finds the previous separator, and running out of separators empties the path.
		// E.g. "a/b/c" up 2 becomes "a" and returns 2; "a/b" up 5 becomes root and returns 2, the
		// levels actually removed.
		int n = path.length(), tmp_level = 0;
		do
			n = path.lastIndexOf(DIV_CHR, n - 1);
		while (++tmp_level < times && n != -1);
		path = (n == -1 ? EMPTY_STRING : path.substring(0, n));
		return tmp_level;
		}

	public final int deepLevel()
		{
		if (path.isEmpty()) return 0;
		int n = 1, m = path.length();
		// Levels are separators plus one, so "a/b/c" gives 3.
		for (int i = 0; i < m; i++) if (path.charAt(i) == DIV_CHR) n++;
		return n;
		}

	public final String[] getLevels()
		{
		return (path.isEmpty() ? new String[0] : path.split(DIV_STR));
		}

	public static final Path fromLevels(final String[] levels)
		{
		return (levels != null ? fromLevels(levels, 0, levels.length) : new Path());
		}
	
	public static final Path fromLevels(final String[] levels, final int offset, final int length)
		{
		// Invalid ranges give root, and a length past the array end is cut short.
		if (levels == null || levels.length <= 0 || offset < 0 || length <= 0 || offset >= levels.length) return new Path();
		int start = offset, end = start + length;
		StringBuilder sbPath = new StringBuilder();
		String tmp_part;
		while (start < end && start < levels.length)
			if ((tmp_part = levels[start++]) != null && !tmp_part.isEmpty()) sbPath.append(DIV_CHR).append(tmp_part);
		return new Path(sbPath.toString());
		}

	@Override
	public final String toString()
		{
		return getPathString();
		}

	@Override 
	public final boolean equals(Object o)
		{
		if (o == this) return true;
		if (o == null) return false;
		if (o instanceof Path) return (path.equals(((Path)o).path));
		// A string matches after cleaning, so "/a/b/" equals the path "a/b".
		if (o instanceof String) return (path.equals(cleanPathname((String)o)));
		return false;
		}

	@Override 
	public final int hashCode()
		{
		return (path.hashCode());
		}

	public static final String cleanPathname(String s)
		{
		if (s == null) return EMPTY_STRING;
		// Only outer slashes are trimmed: "//a//b/" gives "a//b", and "///" gives "".
		int start = 0, size = s.length(), end = size - 1;
		while (start < size && s.charAt(start) == DIV_CHR) start++;
		while (end > start && s.charAt(end) == DIV_CHR) end--;
		return s.substring(start, end + 1);
		}

	public static final String endSlash(String s)
		{
		// Adds a trailing slash when there is none; an empty string becomes "/".
		if (s == null) return null;
		else if (s.isEmpty()) return DIV_STR;
		else if (s.charAt(s.length() - 1) != DIV_CHR) s += DIV_STR;
		return s;
		}

	public static final String join(Path parent, String appendee)
		{
		if (parent == null) parent = new Path();
		if (appendee == null) appendee = EMPTY_STRING;
		// Returns a raw string without a leading slash: parent "a" with "x.xml" gives "a/x.xml"; a
		// root parent gives just the appendee.
		return (parent.isRoot() || appendee.isEmpty() ? parent.getRawString() + appendee :
				parent.getRawString() + DIV_STR + appendee);
		}

	public static final Path resolve(String rawPath)
		{
		return resolve((Path)null, rawPath);
		}
	public static final Path resolve(String refLoc, String rawPath)
		{
		return resolve(new Path(refLoc), rawPath);
		}
	public static final Path resolve(Path refLoc, String rawPath)
		{
		// A rawPath starting with a slash ignores refLoc, and a null refLoc means root. E.g.
		// refLoc "a/b" with "../c/./d" gives "a/c/d"; ".." at root is ignored.
		Path res_path = new Path((rawPath != null && rawPath.startsWith(DIV_STR) ? null : refLoc));
		for (String p: (new Path(rawPath)).getLevels())
			{
			if (p.equals(Path.PATH_CUR)) continue;
			if (p.equals(Path.PATH_BACK)) res_path.upLevel();
			else res_path.addLevel(p);
			}
		return res_path;
		}
	}

package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.util.StringUtil;

/**
 * Converts logical queries, written as LDAP filters whose outer parentheses may be left out, to
 * native ones by mapping their attribute names.
 */
public class QueryParser {

	/**
	 * Maps a logical attribute name to a native one.
	 */
	public interface FieldMapper {
		public String mapAttribute(String name);
	}

	/**
	 * Replaces each attribute name before =, ~=, >= or <= by its mapping, keeping all else as
	 * written: "|(cn=Jo*)(email=jo@x.org)" can give "|(cn=Jo*)(mail=jo@x.org)". Null or empty is
	 * returned as is.
	 * @throws UserException when the parentheses do not balance or a condition has no operator
	 */
	public static String normalizeQuery(String query, FieldMapper m) throws UserException {
		if(StringUtil.isEmpty(query)) {
			return query;
		}
		StringBuilder b = new StringBuilder();
		int depth = 0;
		int i = 0;
		while(i<query.length()) {
			char c = query.charAt(i);
			if(c=='(') {
				depth++;
			} else if(c==')') {
				if(--depth<0) {
					throw new UserException(null, "Unbalanced parentheses in query {0}", query);
				}
			} else if(c!='&' && c!='|' && c!='!') {
				// A condition runs up to the closing parenthesis, or to the end
				int end = query.indexOf(')', i);
				if(end<0) {
					end = query.length();
				}
				String cond = query.substring(i, end);
				int op = cond.indexOf('=');
				if(op<=0) {
					throw new UserException(null, "Missing operator in condition {0} of query {1}", cond, query);
				}
				if(op>1 && "~><".indexOf(cond.charAt(op-1))>=0) {
					op--;
				}
				b.append(m.mapAttribute(cond.substring(0, op))).append(cond.substring(op));
				i = end;
				continue;
			}
			b.append(c);
			i++;
		}
		if(depth!=0) {
			throw new UserException(null, "Unbalanced parentheses in query {0}", query);
		}
		return b.toString();
	}
}

package com.pelmerio.commons;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.impl.QueryParser;
import com.pelmerio.commons.util.StringPattern;
import com.pelmerio.commons.util.StringUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonsTest {

	@Test
	void queryMapsEachOperatorsAttribute() throws Exception {
		QueryParser.FieldMapper m = name -> Map.of("email", "mail", "age", "employeeNumber").getOrDefault(name, name);
		assertEquals("(&(mail~=jo)(employeeNumber>=3)(employeeNumber<=9)(!(cn=a=b)))", QueryParser.normalizeQuery("(&(email~=jo)(age>=3)(age<=9)(!(cn=a=b)))", m));
		assertEquals("mail=x\\29", QueryParser.normalizeQuery("email=x\\29", m));
		assertNull(QueryParser.normalizeQuery(null, m));
		for(String bad: new String[] {"email=x)(", "(cn=a))", "(&(cn=a)(=b))", "|(cn)"}) {
			assertThrows(UserException.class, () -> QueryParser.normalizeQuery(bad, m), bad);
		}
	}

	@Test
	void coerceType() throws Exception {
		assertEquals("12", JsonUtil.coerceType(0, 12, null));
		assertEquals(12L, JsonUtil.coerceType(1, "12", null));
		assertEquals(1.5, JsonUtil.coerceType(1, "1.5", null));
		assertEquals(Boolean.TRUE, JsonUtil.coerceType(2, "TRUE", null));
		assertEquals(Boolean.FALSE, JsonUtil.coerceType(2, "false", null));
		assertEquals("def", JsonUtil.coerceType(1, null, "def"));
		assertThrows(JsonException.class, () -> JsonUtil.coerceType(1, "twelve", null));
		assertThrows(JsonException.class, () -> JsonUtil.coerceType(2, "yes", null));
		assertThrows(JsonException.class, () -> JsonUtil.coerceType(7, "x", null));
	}

	@Test
	void toJsonEscapes() {
		JsonObject o = new JsonObject();
		o.put("s", "a\"b\\c\nd\u0001");
		JsonArray a = new JsonArray();
		a.add(1);
		a.add(true);
		a.add(null);
		o.put("a", a);
		o.put("o", new JsonObject());
		assertEquals("{\"s\":\"a\\\"b\\\\c\\nd\\u0001\",\"a\":[1,true,null],\"o\":{}}", o.toJson());
	}

	@Test
	void patternsAndFormats() {
		assertEquals(0, StringPattern.match("cn=*,o=*g", "CN=Jo,o=Org"));
		assertEquals(0, StringPattern.match("a*b*c", "axbxxbyc"));
		assertEquals(0, StringPattern.match("*", ""));
		assertNotEquals(0, StringPattern.match("a?", "a"));
		assertNotEquals(0, StringPattern.match("a*b", "axbc"));
		assertNotEquals(0, StringPattern.match("a", null));
		assertEquals("x {0} null {2}", StringUtil.format("{0} {1} {2}", "x {0}", null));
	}
}

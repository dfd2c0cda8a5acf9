package com.ixvoto.zhipao.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoto.zhipao.AppTestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONTwoTest extends AppTestBase {

	/** Parent rows appended to the caller's list, one child list per row, empty for "[]". */
	@Test
	public void parentRowsAndChildArrays() {
		List<Map<String, Object>> parents = new ArrayList<Map<String, Object>>();
		parents.add(new HashMap<String, Object>());
		List<List<Map<String, Object>>> children = new ArrayList<List<Map<String, Object>>>();
		String json = "[{\"id\":\"1\",\"name\":\"周赛\",\"items\":[{\"n\":\"甲\"},{\"n\":\"乙\"}]},"
				+ "{\"id\":\"2\",\"name\":\"月赛\",\"items\":[]}]";
		JSONTwo two = new JSONTwo(json, "child", new String[] {"id", "name", "items"},
				new String[] {"pid", "pname", "child"}, new String[] {"n"}, new String[] {"cn"}, parents, children);
		assertEquals(2, two.numberofadd());
		assertEquals(3, two.getParentList().size());
		assertEquals("1", parents.get(1).get("pid"));
		assertEquals("月赛", parents.get(2).get("pname"));
		assertEquals(2, children.size());
		assertEquals(2, children.get(0).size());
		assertEquals("乙", children.get(0).get(1).get("cn"));
		assertTrue(children.get(1).isEmpty());
	}
}

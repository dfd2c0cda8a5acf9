/*
 * Checks that EditActivity shows the matching hint for flags 1, 3 and 5. Pressing ok with the
 * field empty shows that same hint as a toast and keeps the screen open.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EditActivityTest extends AppTestBase {

	@Test
	public void emptyFieldIsRefusedWithItsHint() {
		String[][] cases = {{"1", "请输入昵称"}, {"3", "请输入体重"}, {"5", "请再次输入紧急联系人手机号码"}};
		for (String[] c : cases) {
			// The incoming name is non-empty, so the field is empty only because of the
			// setText("") below.
			Intent it = new Intent().putExtra("name", "x").putExtra("flag", c[0]);
			EditActivity e = Robolectric.buildActivity(EditActivity.class, it).setup().get();
			EditText et = (EditText) e.findViewById(R.id.et_name);
			assertEquals(c[1], et.getHint().toString());
			et.setText("");
			e.findViewById(R.id.btn_ok).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertFalse(e.isFinishing());
		}
	}
}

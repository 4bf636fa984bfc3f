package app.obnotor;

import static org.junit.Assert.*;

import java.io.File;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSessionInfoTest {

    private static HttpRequest request() {
        return new HttpRequest(1000, 0, "test", () -> false);
    }

    @Test
    public void parsesLoginResponse() throws Exception {
        byte[] data = TextUtil.readFile(new File("stubs/server/data/v4/api/member/login.json"));
        LoginSessionInfo s = LoginSessionInfo.parseResponse(request(), data);
        assertEquals(200, s.status);
        assertEquals("5e1f0c2a9b7d4e3f8a6c1b2d3e4f5a6b", s.solvolorSession);
        assertEquals("m-0012345678", s.memberUkey);
        assertFalse(s.paidMember);
        assertFalse(s.unpaid);
        // The stand-in login answers without premium (privilege "1").
        assertFalse(s.hasPremiumPrivilege());
        // A session was issued, so the message is not promoted to an error.
        assertNull(s.errorMessage);
    }

    @Test
    public void failedLoginPromotesMessage() {
        LoginSessionInfo s = LoginSessionInfo.parseResponse(request(),
                TextUtil.encodeUTF8("{\"status\":\"ng\",\"message\":\"パスワードが違います\"}"));
        assertEquals(-1, s.status);
        assertEquals("パスワードが違います", s.errorMessage);
    }

    @Test
    public void emptyOrMalformedResponse() {
        assertEquals(-1, LoginSessionInfo.parseResponse(request(), new byte[0]).status);
        LoginSessionInfo s = LoginSessionInfo.parseResponse(request(), TextUtil.encodeUTF8("{\"status\":"));
        assertEquals(-1, s.status);
        assertEquals("データエラー", s.errorMessage);
        assertNull(LoginSessionInfo.parse(null));
    }
}

/*
 * Checks how HttpRequestBuilder turns a base Uri, a path and parameters into Apache HttpClient
 * requests. A GET puts its parameters into a percent-encoded query after the path. A POST sends
 * them as a URL-encoded form unless bytes or a file are added, which turns its body into
 * multipart. The builder must be started with get or post before build, and attachments are
 * refused on a GET.
 */
package com.zalvetia.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import de.solralor.fun.AppRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class HttpRequestBuilderTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with a builder
     * that has had no get or post.
     */
    private final HttpRequestBuilder builder = new HttpRequestBuilder(Uri.parse("http://graph.test/"));

    /**
     * Writes the whole entity into memory and decodes it as UTF-8, so multipart and form bodies
     * can be searched as text.
     */
    private static String body(HttpEntity entity) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void getEncodesItsQueryAndSkipsOnlyOptionalNulls() {
        // The two-argument param keeps a null value and writes it as the text "null", while
        // passing false as the third argument leaves a null value out of the query.
        HttpUriRequest request = builder.get("me/albums")
                .param("q", "a b&c=\u00e4").param("skipped", null, false).param("kept", null).build();
        assertEquals("GET", request.getMethod());
        // The query uses %20 for a space and escapes & and = so they stay inside one value; ä is
        // sent as its two UTF-8 bytes, %C3%A4.
        assertEquals("http://graph.test/me/albums?q=a%20b%26c%3D%C3%A4&kept=null", request.getURI().toString());
    }

    @Test
    public void postIsAUrlEncodedFormUnlessFilesOrBytesAreAdded() throws Exception {
        HttpPost form = (HttpPost) builder.post("me/feed").param("message", "hi there").build();
        assertEquals("http://graph.test/me/feed", form.getURI().toString());
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", form.getEntity().getContentType().getValue());
        // Form encoding writes the space as + here, unlike the %20 of the GET query.
        assertEquals("message=hi+there", body(form.getEntity()));

        HttpPost data = (HttpPost) builder.post("1/photos").param("message", "h\u00e9").data("source", new byte[] {'P'}, "image/png").build();
        assertTrue(data.getEntity().getContentType().getValue().startsWith("multipart/form-data; boundary="));
        String parts = body(data.getEntity());
        // A part added with data has no file behind it, so it takes its parameter name as its
        // filename; the non-ASCII message has to survive in the multipart body.
        assertTrue(parts, parts.contains("name=\"message\"") && parts.contains("h\u00e9") && parts.contains("name=\"source\"; filename=\"source\""));

        File file = File.createTempFile("photo", ".png");
        HttpPost upload = (HttpPost) builder.post("1/photos").file("source", file, "image/png").build();
        // A part added with file takes the file's own name as its filename.
        assertTrue(body(upload.getEntity()).contains("name=\"source\"; filename=\"" + file.getName() + "\""));
    }

    @Test
    public void filesOnGetAndBuildBeforeGetOrPostThrowIllegalState() {
        // These calls throw at once; for the GET cases the error comes from file or data itself,
        // before any build.
        assertThrows(IllegalStateException.class, () -> builder.build());
        assertThrows(IllegalStateException.class, () -> builder.get("me").file("source", new File("x"), "image/png"));
        assertThrows(IllegalStateException.class, () -> builder.get("me").data("source", new byte[0], "image/png"));
    }
}

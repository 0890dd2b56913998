/*
 * Connects the page's speech requests to the Android TextToSpeech engine and reports progress and
 * voice lists back to a bound WebView by evaluating JavaScript on a page callback object. The
 * constructor starts the engine; once init succeeds it installs a progress listener, sets ready
 * and pushes the voice list. speak, cancel and readyPing post their work to a main-thread handler,
 * and every report to the page goes through callback or pushVoices into eval, which drops output
 * while no WebView is attached. currentId ties engine events to the newest utterance so events for
 * older ones are ignored. Static helpers load cached asset scripts and inject them at document
 * start or in front of matching script responses.
 */
package com.dorralor.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统 TTS 桥：由页面控制朗读，音频由手机 TTS 发出，进度和音色列表通过页面回调对象回传。
 */
public final class AppTts {
    /**
     * Filled on first use by polyfillJs and bookmarkJs; an empty string from a failed read is kept
     * too, because only null triggers another read.
     */
    private static String jsPolyfill;
    private static String jsBookmark;

    private final Context app;
    /**
     * speak, cancel, readyPing and eval all queue work here, so engine and WebView calls run on
     * the main thread in posting order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    /**
     * Volatile because attach and shutdown write these while engine listener callbacks and posted
     * runnables read them.
     */
    private volatile WebView web;
    private volatile boolean ready;   // 引擎 onInit 成功
    /**
     * Set by speak and cleared on done, error, stop, cancel or a failed speak. If speak("b")
     * replaces a running "a", the late stop event for "a" no longer matches and is dropped.
     */
    private volatile String currentId; // 当前 utterance id（用于进度回调）

    public AppTts(Context ctx) {
        this.app = ctx.getApplicationContext();
        tts = new TextToSpeech(app, status -> {
            // The null check covers shutdown having run before the engine finished initialising.
            if (status != TextToSpeech.SUCCESS || tts == null) return;
            try {
                // A failure here is ignored so the listener is still installed and the bridge
                // still becomes ready.
                tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            } catch (Exception ignored) {
            }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    if (utteranceId == null || !utteranceId.equals(currentId)) return;
                    // currentId stays set here because done, error or stop events for the same
                    // utterance still follow.
                    callback("onStart", utteranceId, null);
                }

                @Override
                public void onDone(String utteranceId) {
                    if (utteranceId == null || !utteranceId.equals(currentId)) return;
                    currentId = null;
                    callback("onEnd", utteranceId, null);
                }

                @Override
                @SuppressWarnings("deprecation")
                public void onError(String utteranceId) {
                    // The legacy overload is routed through the two-argument one with a generic
                    // code, so both report identically.
                    onError(utteranceId, TextToSpeech.ERROR);
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    if (utteranceId == null || !utteranceId.equals(currentId)) return;
                    currentId = null;
                    // The engine's error code is not passed on; the page always receives "error".
                    callback("onError", utteranceId, "error");
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    if (utteranceId == null || !utteranceId.equals(currentId)) return;
                    currentId = null;
                    // Stops caused by cancel never arrive here because cancel clears currentId
                    // first.
                    callback("onError", utteranceId, interrupted ? "interrupted" : "canceled");
                }
            });
            // ready is set only after the listener exists; if no WebView is attached yet, the push
            // is dropped and attach pushes again later.
            ready = true;
            pushVoices();
        });
    }

    /** 绑定 WebView 以便回传。 */
    public void attach(WebView w) {
        this.web = w;
        // Before init completes nothing is pushed here; the init callback pushes instead.
        if (ready) pushVoices();
    }

    public static String polyfillJs(Context ctx) {
        if (jsPolyfill == null) jsPolyfill = readAsset(ctx, "tts-polyfill.js");
        return jsPolyfill;
    }

    public static String bookmarkJs(Context ctx) {
        if (jsBookmark == null) jsBookmark = readAsset(ctx, "bookmark-inject.js");
        return jsBookmark;
    }

    /** 文档开始注入：TTS 垫片 + 书签注入。 */
    public static String earlyScripts(Context ctx) {
        // Polyfill first, then the bookmark script, joined by a newline.
        return polyfillJs(ctx) + "\n" + bookmarkJs(ctx);
    }

    /**
     * 支持时用 WebView document-start 脚本，在页面 JS 执行前注入早期脚本。
     */
    public static void installDocumentStart(WebView web, Context ctx) {
        // Without the feature nothing is installed.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        Set<String> origins = new HashSet<>();
        origins.add(Site.MOBILE);
        origins.add(Site.WWW);
        origins.add("https://readingapp.example");
        // The wildcard origin matches subdomains of that host.
        origins.add("https://*.readingapp.example");
        WebViewCompat.addDocumentStartJavaScript(web, earlyScripts(ctx), origins);
    }

    /**
     * 拦截路径含 rui-reader-tools / ncs-tts 的脚本，自行下载后在前面拼上垫片返回。
     */
    public static WebResourceResponse maybePrependPolyfill(Context ctx, WebResourceRequest req) {
        // Returning null lets the WebView load the request itself.
        if (req == null || req.getUrl() == null) return null;
        String path = req.getUrl().getPath();
        if (path == null) return null;
        String lower = path.toLowerCase(Locale.ROOT);
        // Case-insensitive substring match on the path only; for example "/js/NCS-TTS.min.js"
        // matches.
        if (!lower.contains("rui-reader-tools") && !lower.contains("ncs-tts")) return null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(req.getUrl().toString()).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/javascript,text/javascript,*/*");
            c.connect();
            // Any status other than 200 falls back to the WebView's own load.
            if (c.getResponseCode() != 200) {
                c.disconnect();
                return null;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Body is polyfill, newline, then the downloaded script, so the polyfill runs first
            // inside the same script.
            bo.write(polyfillJs(ctx).getBytes(StandardCharsets.UTF_8));
            bo.write('\n');
            InputStream in = c.getInputStream();
            try {
                PackStore.copy(in, bo);
            } finally {
                in.close();
                c.disconnect();
            }
            // The content type is fixed to UTF-8 JavaScript regardless of the server's headers.
            return new WebResourceResponse(
                    "application/javascript", "utf-8", new ByteArrayInputStream(bo.toByteArray()));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 朗读一段：json 含 id、text、rate、pitch、voiceURI、lang。 */
    public void speak(String json) {
        main.post(() -> {
            try {
                // A null argument behaves like "{}": id "u" and empty text, so the page gets onEnd
                // at once, or onError when not ready.
                JSONObject obj = new JSONObject(json == null ? "{}" : json);
                String id = obj.optString("id", "u");
                String text = obj.optString("text", "");
                if (!ready || tts == null) {
                    callback("onError", id, "not-available");
                    return;
                }
                if (text.isEmpty()) {
                    callback("onEnd", id, null);
                    return;
                }
                currentId = id;
                // Out-of-range values are clamped and missing ones default to 1, e.g. rate 5
                // becomes 3 and pitch 0.2 becomes 0.5.
                float rate = clamp((float) obj.optDouble("rate", 1d), 0.1f, 3f);
                float pitch = clamp((float) obj.optDouble("pitch", 1d), 0.5f, 2f);
                tts.setSpeechRate(rate);
                tts.setPitch(pitch);
                applyVoice(obj.optString("voiceURI"), obj.optString("lang", "zh-CN"));
                Bundle params = new Bundle();
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                // QUEUE_FLUSH discards whatever was speaking or queued; currentId already names
                // the new id, so the old utterance's events are ignored.
                int r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, id);
                if (r != TextToSpeech.SUCCESS) {
                    // Cleared so no later event for this failed id reaches the page.
                    currentId = null;
                    callback("onError", id, "synthesis-failed");
                }
            } catch (Exception e) {
                // Covers bad JSON and engine exceptions; the id may be unknown, so currentId or
                // "u" is reported.
                callback("onError", currentId != null ? currentId : "u", "synthesis-failed");
            }
        });
    }

    /** 取消当前朗读。 */
    public void cancel() {
        main.post(() -> {
            // Cleared before stop so the resulting onStop is ignored and the page gets no error
            // for its own cancel.
            currentId = null;
            if (tts != null) {
                try {
                    tts.stop();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /** 暂停即打断当前句。 */
    public void pause() {
        // The engine is simply stopped; the interrupted sentence is not kept.
        cancel();
    }

    /** 同步取音色列表。 */
    public String voicesJson() {
        JSONArray arr = new JSONArray();
        // Returns "[]" when the engine is not ready or reports no voices; if an exception occurs
        // mid-loop, the voices added so far are returned.
        if (!ready || tts == null) return "[]";
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices == null) return "[]";
            Voice def = tts.getVoice();
            String defName = def == null ? "" : def.getName();
            for (Voice v : voices) {
                if (v == null) continue;
                Locale loc = v.getLocale();
                String lang = loc == null ? "" : loc.toLanguageTag();
                JSONObject o = new JSONObject();
                o.put("name", v.getName() == null ? "" : v.getName());
                o.put("lang", lang);
                // Falls back to the language tag when the name is null; applyVoice matches names
                // only, so such a URI falls through to the language path.
                o.put("voiceURI", v.getName() == null ? lang : v.getName());
                o.put("localService", !v.isNetworkConnectionRequired());
                // Marks the entry whose name equals the engine's current voice.
                o.put("default", v.getName() != null && v.getName().equals(defName));
                arr.put(o);
            }
        } catch (Exception ignored) {
        }
        return arr.toString();
    }

    /** 重新向页面推送音色列表。 */
    public void readyPing() {
        main.post(this::pushVoices);
    }

    /**
     * Does nothing: pause already stopped the utterance, so there is nothing to continue.
     */
    public void resume() {
    }

    public void shutdown() {
        // Cleared first so events raised while stopping are dropped by the listener and by eval.
        ready = false;
        web = null;
        currentId = null;
        if (tts != null) {
            try {
                tts.stop();
            } catch (Exception ignored) {
            }
            try {
                tts.shutdown();
            } catch (Exception ignored) {
            }
            // With tts null, speak reports not-available and cancel and applyVoice do nothing; the
            // engine is never recreated.
            tts = null;
        }
    }

    /**
     * An exact voice-name match wins; otherwise only the language is set from lang.
     */
    private void applyVoice(String voiceUri, String lang) {
        if (tts == null) return;
        try {
            if (voiceUri != null && !voiceUri.isEmpty()) {
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice v : voices) {
                        if (v == null) continue;
                        String name = v.getName() == null ? "" : v.getName();
                        if (voiceUri.equals(name)) {
                            tts.setVoice(v);
                            return;
                        }
                    }
                }
            }
            tts.setLanguage(localeOf(lang));
        } catch (Exception ignored) {
        }
    }

    /**
     * For example "zh_TW" becomes "zh-tw" and gives Traditional; "zh-Hant-HK" contains "hant" and
     * also gives Traditional because that test comes first; "yue" gives zh-HK; "en-US" gives
     * Simplified Chinese.
     */
    private static Locale localeOf(String lang) {
        if (lang == null || lang.isEmpty()) return Locale.SIMPLIFIED_CHINESE;
        String l = lang.toLowerCase(Locale.ROOT).replace('_', '-');
        if (l.startsWith("zh-tw") || l.startsWith("zh-hant") || l.contains("hant")) {
            return Locale.TRADITIONAL_CHINESE;
        }
        if (l.startsWith("zh-hk") || l.startsWith("zh-mo") || l.startsWith("yue")) {
            return new Locale("zh", "HK");
        }
        return Locale.SIMPLIFIED_CHINESE;
    }

    private void pushVoices() {
        String json = voicesJson();
        // quote turns the array text into a JS string literal, so onVoices receives a string; a
        // missing callback object or a thrown error is silently skipped.
        eval("try{window.__yuyangTtsCb&&window.__yuyangTtsCb.onVoices(" + JSONObject.quote(json) + ");}catch(e){}");
    }

    /**
     * onError receives the id and a reason, defaulting to "error"; other methods receive only the
     * id.
     */
    private void callback(String method, String id, String error) {
        StringBuilder sb = new StringBuilder("try{window.__yuyangTtsCb&&window.__yuyangTtsCb.");
        if ("onError".equals(method)) {
            sb.append("onError(").append(JSONObject.quote(id == null ? "" : id));
            sb.append(",").append(JSONObject.quote(error == null ? "error" : error)).append(");");
        } else {
            sb.append(method).append("(").append(JSONObject.quote(id == null ? "" : id)).append(");");
        }
        sb.append("}catch(e){}");
        eval(sb.toString());
    }

    private void eval(String js) {
        WebView w = web;
        // The early check avoids queueing while detached; the field is read again inside because
        // shutdown may clear it before the post runs.
        if (w == null) return;
        main.post(() -> {
            WebView cur = web;
            if (cur == null) return;
            try {
                cur.evaluateJavascript(js, null);
            } catch (Exception ignored) {
            }
        });
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Reads the whole asset as UTF-8 text; any failure yields an empty string.
     */
    private static String readAsset(Context ctx, String name) {
        try {
            InputStream in = ctx.getAssets().open(name);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            PackStore.copy(in, bo);
            in.close();
            return bo.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }
}

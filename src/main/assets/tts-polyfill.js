/* 朗读垫片：在 YuyangApp 桥（AppTts）之上提供 window.speechSynthesis 与 SpeechSynthesisUtterance。 */
(function () {
  var app = window.YuyangApp;
  if (!app || !app.ttsSpeak || window.__yuyangTtsCb) return;
  var seq = 0, live = {}, voices = [];

  function Utterance(text) {
    this.text = text || '';
    this.lang = 'zh-CN';
    this.rate = 1;
    this.pitch = 1;
    this.voice = null;
  }

  function fire(id, type, reason, done) {
    var u = live[id];
    if (!u) return;
    if (done) delete live[id];
    synth.speaking = false;
    for (var k in live) synth.speaking = true;
    var handler = u['on' + type];
    if (typeof handler === 'function') handler.call(u, {type: type, utterance: u, error: reason});
  }

  var synth = {
    speaking: false,
    paused: false,
    onvoiceschanged: null,
    speak: function (u) {
      var id = 'u' + (++seq);
      live = {};
      live[id] = u;
      synth.speaking = true;
      app.ttsSpeak(JSON.stringify({
        id: id, text: String(u.text), rate: u.rate, pitch: u.pitch,
        voiceURI: u.voice ? u.voice.voiceURI : '', lang: u.lang
      }));
    },
    cancel: function () { live = {}; synth.speaking = false; app.ttsCancel(); },
    pause: function () { synth.paused = true; app.ttsPause(); },
    resume: function () { synth.paused = false; app.ttsResume(); },
    getVoices: function () {
      try { voices = JSON.parse(app.ttsVoices()); } catch (e) {}
      return voices;
    }
  };

  window.__yuyangTtsCb = {
    onStart: function (id) { fire(id, 'start'); },
    onEnd: function (id) { fire(id, 'end', null, true); },
    onError: function (id, reason) { fire(id, 'error', reason, true); },
    onVoices: function (json) {
      try { voices = JSON.parse(json); } catch (e) { voices = []; }
      if (typeof synth.onvoiceschanged === 'function') synth.onvoiceschanged({type: 'voiceschanged'});
    }
  };
  window.SpeechSynthesisUtterance = Utterance;
  try {
    Object.defineProperty(window, 'speechSynthesis', {value: synth, configurable: true});
  } catch (e) {
    window.speechSynthesis = synth;
  }
  app.ttsReady();
})();

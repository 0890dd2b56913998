/* 读经页朗读：一个按钮朗读 #main 的文字，再点停止。 */
(function () {
  var main = document.getElementById('main');
  if (!main || !window.speechSynthesis) return;
  var btn = document.createElement('a');
  btn.href = 'javascript:void(0)';
  btn.textContent = '朗读本页';
  btn.onclick = function () {
    if (speechSynthesis.speaking) { speechSynthesis.cancel(); btn.textContent = '朗读本页'; return; }
    var u = new SpeechSynthesisUtterance(main.innerText);
    u.onend = u.onerror = function () { btn.textContent = '朗读本页'; };
    speechSynthesis.speak(u);
    btn.textContent = '停止朗读';
  };
  main.parentNode.insertBefore(btn, main);
})();

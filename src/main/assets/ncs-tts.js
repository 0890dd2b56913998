/* 著作页朗读：朗读 ncs- 容器里的正文，再点停止。 */
(function () {
  var box = document.querySelector('[id^="ncs-"]');
  if (!box || !window.speechSynthesis) return;
  var link = document.createElement('a');
  link.href = 'javascript:void(0)';
  link.textContent = '朗读';
  link.onclick = function () {
    if (speechSynthesis.speaking) return speechSynthesis.cancel();
    speechSynthesis.speak(new SpeechSynthesisUtterance(box.innerText));
  };
  box.insertBefore(link, box.firstChild);
})();

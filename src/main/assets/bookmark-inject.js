/* 页内收藏按钮：状态取自 YuyangApp.bookmarkIsOn()（"1" / "0"），点击调用 YuyangApp.bookmarkToggle()。 */
(function () {
  var app = window.YuyangApp;
  if (!app || !app.bookmarkIsOn || window.__yuyangBookmarkSync) return;
  var btn = null;

  function sync() {
    if (!document.body) return;
    if (!btn) {
      btn = document.createElement('a');
      btn.id = 'yuyang-bookmark';
      btn.href = 'javascript:void(0)';
      btn.style.cssText = 'position:fixed;right:14px;bottom:18px;z-index:9;padding:4px 12px;'
          + 'border:1px solid #9A3B26;border-radius:16px;font-size:14px;';
      btn.onclick = function () { app.bookmarkToggle(); };
      document.body.appendChild(btn);
    }
    var on = app.bookmarkIsOn() === '1';
    btn.textContent = on ? '已收藏' : '收藏';
    btn.style.background = on ? '#9A3B26' : '#F7F3EA';
    btn.style.color = on ? '#FFFFFF' : '#9A3B26';
  }

  window.__yuyangBookmarkSync = sync;
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', sync);
  else sync();
})();

/* 站点读经工具（替身）。 */
window.__siteReaderTools = true;

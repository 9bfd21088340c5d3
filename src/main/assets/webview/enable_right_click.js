(function () {
  // Lets the user select text and long-press for the context menu on pages that block both.
  var d = document;
  var events = ['oncontextmenu', 'onselectstart', 'ondragstart', 'onmousedown'];
  var nodes = [d, d.body].concat(Array.prototype.slice.call(d.getElementsByTagName('*')));
  for (var i = 0; i < nodes.length; i++) {
    if (!nodes[i]) continue;
    for (var j = 0; j < events.length; j++) nodes[i][events[j]] = null;
  }
  var style = d.createElement('style');
  style.textContent = '* { -webkit-user-select: text !important; user-select: text !important; }';
  (d.head || d.documentElement).appendChild(style);
  return 'ok';
})();

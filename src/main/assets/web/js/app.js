'use strict';
// Asks PulseNative for a sky, draws the one that comes back and sends it along with the next prompt.
(function () {
  var field = document.getElementById('prompt');
  var canvas = document.getElementById('sky');
  var statusLine = document.getElementById('status');
  var messages = {
    0: 'No connection to the sky server. Try again.',
    413: 'That prompt is too long.',
    422: 'Write a prompt for the sky first.',
    429: 'A sky is still on its way.'
  };
  var previous = null;
  var waiting = {};
  var count = 0;

  document.getElementById('revision').textContent = 'Build ' + PulseNative.version();

  function draw(sky) {
    var pen = canvas.getContext('2d');
    var at = function (point) { return [point[0] * canvas.width, point[1] * canvas.height]; };
    pen.clearRect(0, 0, canvas.width, canvas.height);
    pen.strokeStyle = '#8fa8ff';
    pen.fillStyle = '#ffd54f';
    pen.lineWidth = 2;
    pen.beginPath();
    sky.points.forEach(function (point, i) {
      var xy = at(point);
      if (i === 0) pen.moveTo(xy[0], xy[1]); else pen.lineTo(xy[0], xy[1]);
    });
    if (sky.closed) pen.closePath();
    pen.stroke();
    sky.points.forEach(function (point) {
      var xy = at(point);
      pen.beginPath();
      pen.arc(xy[0], xy[1], 5, 0, 2 * Math.PI);
      pen.fill();
    });
  }

  window.pulseReply = function (id, status, body) {
    if (!waiting[id]) return;
    delete waiting[id];
    if (status === 200) {
      var sky;
      try {
        sky = JSON.parse(body);
        draw(sky);
      } catch (error) {
        statusLine.textContent = 'The sky could not be read.';
        return;
      }
      document.getElementById('name').textContent = sky.name;
      document.getElementById('ending').textContent = sky.ending;
      statusLine.textContent = '';
      previous = sky;
      PulseNative.vibrate(40);
      return;
    }
    statusLine.textContent = messages[status] || 'The sky server answered ' + status + '.';
  };

  document.getElementById('ask').addEventListener('submit', function (event) {
    event.preventDefault();
    var body = { prompt: field.value };
    if (previous) body.previous = previous;
    var id = 'sky-' + (++count);
    waiting[id] = true;
    statusLine.textContent = 'Drawing the sky…';
    PulseNative.request(id, JSON.stringify(body));
  });
})();

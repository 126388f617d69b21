// Dijalankan di halaman YouTube setelah flag __NOADS_* diisi; aman dijalankan berkali-kali.
(function () {
    var w = window, d = document;
    var p = w.__NOADS_AUDIO_PARAMS__ || {};

    // Iklan: sembunyikan slot iklan, lewati video iklan dan klik tombol skip
    if (w.__NOADS_ENABLED__ && !w.__noadsAdTimer) {
        var css = d.createElement('style');
        css.textContent = 'ytd-ad-slot-renderer,ytm-promoted-sparkles-web-renderer,#player-ads,.video-ads,.ytp-ad-module{display:none!important}';
        (d.head || d.documentElement).appendChild(css);
        w.__noadsAdTimer = setInterval(function () {
            var ad = d.querySelector('.ad-showing video, .ad-interrupting video');
            if (ad && isFinite(ad.duration)) { ad.muted = true; ad.currentTime = ad.duration; }
            var skip = d.querySelector('.ytp-ad-skip-button, .ytp-ad-skip-button-modern, .ytp-skip-ad-button');
            if (skip) skip.click();
        }, 500);
    }

    // Putar di latar: halaman selalu terlihat "visible"
    if (w.__NOADS_BG_PLAY__ && !w.__noadsBg) {
        w.__noadsBg = true;
        Object.defineProperty(d, 'hidden', { get: function () { return false; }, configurable: true });
        Object.defineProperty(d, 'visibilityState', { get: function () { return 'visible'; }, configurable: true });
        var stop = function (e) { e.stopImmediatePropagation(); };
        d.addEventListener('visibilitychange', stop, true);
        w.addEventListener('visibilitychange', stop, true);
    }

    // Karaoke: <video> lewat Web Audio (hapus vokal L-R, EQ, gema, bersih, volume)
    var v = d.querySelector('video');
    var AC = w.AudioContext || w.webkitAudioContext;
    if (!v || !AC || (!w.__NOADS_KARAOKE__ && !v.__noads)) return;
    var g = v.__noads;
    if (!g) {
        var c = new AC();
        g = v.__noads = { c: c, src: c.createMediaElementSource(v), split: c.createChannelSplitter(2),
            l: c.createGain(), r: c.createGain(), side: c.createGain(), full: c.createGain(),
            bass: c.createBiquadFilter(), mid: c.createBiquadFilter(), treble: c.createBiquadFilter(),
            clean: c.createBiquadFilter(), delay: c.createDelay(1), fb: c.createGain(), wet: c.createGain(),
            out: c.createGain() };
        g.r.gain.value = -1;
        g.bass.type = 'lowshelf'; g.bass.frequency.value = 200;
        g.mid.type = 'peaking'; g.mid.frequency.value = 1000;
        g.treble.type = 'highshelf'; g.treble.frequency.value = 3000;
        g.clean.type = 'highpass';
        g.delay.delayTime.value = 0.25;
        g.src.connect(g.full); g.src.connect(g.split);
        g.split.connect(g.l, 0); g.split.connect(g.r, 1);
        g.l.connect(g.side); g.r.connect(g.side);
        g.full.connect(g.bass); g.side.connect(g.bass);
        g.bass.connect(g.mid); g.mid.connect(g.treble); g.treble.connect(g.clean);
        g.clean.connect(g.out); g.clean.connect(g.delay);
        g.delay.connect(g.fb); g.fb.connect(g.delay); g.delay.connect(g.wet); g.wet.connect(g.out);
        g.out.connect(c.destination);
        v.addEventListener('play', function () { g.c.resume(); });
    }
    // Karaoke off: plain pass-through
    var on = !!w.__NOADS_KARAOKE__, num = function (k, def) { return on && typeof p[k] === 'number' ? p[k] : def; };
    g.side.gain.value = num('vocalCut', on ? 1 : 0);
    g.full.gain.value = 1 - g.side.gain.value;
    g.bass.gain.value = num('bass', 0);
    g.mid.gain.value = num('mid', 0);
    g.treble.gain.value = num('treble', 0);
    g.clean.frequency.value = 20 + num('clean', 0) * 280;
    g.fb.gain.value = num('echo', 0) / 2;
    g.wet.gain.value = num('echo', 0);
    g.out.gain.value = num('volume', 1);
})();

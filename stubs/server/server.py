#!/usr/bin/env python3
"""Stand-in for the radio service's servers, Python 3 standard library only.

Serves the paths app.obnotor.ApiEndpoints and app.meta.SolvolorMeta build (https://solvolor.jp,
http://solvolor.jp, log., log2., beacon.solvolor.jp), the page hosts the code names
(player.example ...) and the location SDK jp.co.evvetro.ppsdk's vendor hosts (app auth, S3 resource
and geo files, log upload, disclosure pages), from the data files in stubs/server/data/, in the
formats the app's and the SDK's parsers read. Beacons and logs are recorded as JSON lines. At start
it makes a self-signed certificate for every host of stubs/hosts and a Java trust store next to it,
then listens on http and https and prints one "ready" line.

  python3 stubs/server/server.py [--run-dir DIR] [--port-http 80] [--port-https 443] [--record FILE]

Test control (never on by default): GET or POST /_stub/control?premium=1&auth1=refuse&... on any
host; /_stub/reset; /_stub/records (the recorded lines). See CONTROL below.
"""

import argparse
import base64
import datetime as dt
import gzip
import hashlib
import html
import json
import os
import re
import secrets
import ssl
import struct
import subprocess
import sys
import threading
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
HOSTS_FILE = os.path.join(os.path.dirname(HERE), 'hosts')
JST = dt.timezone(dt.timedelta(hours=9))  # Japan has no summer time
TEMPLATE_DAY, TEMPLATE_NEXT = '20261214', '20261215'
SEG = 5                                    # seconds per HLS segment
KEY_LENGTH, KEY_OFFSET_MAX = 16, 1008      # auth1 asks for 16 bytes at offset 0..1008

API_HOSTS = {'solvolor.jp'}
LOG_HOSTS = {'log.solvolor.jp', 'log2.solvolor.jp', 'beacon.solvolor.jp', 'log2.adlog.example', 'log.example'}
# The SDK's log hosts (PP3CConst.logSendURL: PRO, STG, DEV; only PRO is used).
SDK_LOG_HOSTS = {'stream-log.sdk-vendor.example', 'stream-log.stg.sdk-vendor.example', 'log.dev.sdk-vendor.example'}
# The SDK keys its S3 folder by sha256("android/<package>") (S3ResourceManager, GeoResourceUpdater).
SDK_APP = 'jp.solvolor.plusfm.player'
SDK_APP_HASH = hashlib.sha256(('android/' + SDK_APP).encode()).hexdigest()

# Settings a test may change through /_stub/control (defaults restored by /_stub/reset).
DEFAULTS = {
    'premium': '0',            # 1: login/session_refresh answer privilege "1" (area-free) and paid_member 1
    'unpaid': '0',             # 1: login answers unpaid=1 with a message
    'auth1': 'ok',             # refuse: auth1 answers 403 with a message (Auth1AuthError)
    'auth2': 'ok',             # error: auth2 answers 500
    'ip_area': 'JP13',         # area auth2 answers when no X-Solvolor-Location comes (the IP's area), or OUT
    'update': 'APP_ID',        # which data/res/app/update/<name>.json the update URL serves (none: no entry matches)
    'policy_date': '',         # when set, the policy page carries this meta date
    'ad_every': '300',         # seconds between the live ads (each with a companion banner and tracking)
    'seg_fail': '0',           # the next N segment requests answer 503
    'seg_bad': '0',            # the next N segments are not AAC
    'info_age': '0',           # days added to the age of every information item
    'sdk_auth': 'ok',          # SDK app auth: refuse answers 401 (start code 1003), error answers 500 (1002)
    'sdk_log_fail': '0',       # the next N SDK log uploads answer 503 (the SDK keeps the logs and resends)
}
CONTROL = dict(DEFAULTS)
LOCK = threading.Lock()
TOKENS = {}    # auth token -> {'keylength', 'keyoffset', 'areas': [ids] once auth2 passed}
SESSIONS = {}  # solvolor_session -> mail
STREAMS = {}   # stream session id -> {'station', 'live', 'start', 'end'}
RECORD = {'file': None}


def now():
    return dt.datetime.now(JST)


def read(rel, binary=False):
    path = os.path.join(DATA, rel)
    if not os.path.isfile(path):
        return None
    with open(path, 'rb') as f:
        b = f.read()
    return b if binary else b.decode('utf-8')


# ---------------------------------------------------------------- stations and areas

def prefectures():
    out = []
    for line in read('area/prefectures.csv').splitlines():
        if line and not line.startswith('#'):
            p = line.split(',')
            out.append({'id': p[0], 'name': p[1], 'roman': p[2],
                        'box': [float(x) for x in p[3:7]] if len(p) >= 7 else None})
    return out


STATION_RE = re.compile(r'<station>.*?</station>', re.S)


def tag(block, name):
    m = re.search(r'<%s>([^<]*)</%s>' % (name, name), block)
    return m.group(1) if m else ''


def all_stations():
    """Station blocks of the region list: id -> (block, area_id, region_id)."""
    text = read('v3/station/region/list-with-all.xml')
    out = {}
    for reg in re.finditer(r'<stations [^>]*region_id="([^"]+)"[^>]*>(.*?)</stations>', text, re.S):
        for b in STATION_RE.findall(reg.group(2)):
            out[tag(b, 'id')] = (b, tag(b, 'area_id'), reg.group(1))
    return out


def area_station_list(area):
    """The /v3/station/list/<area>.xml text: the shipped file, else made from the region list
    (the area's own stations plus the nationwide ones), so that each of JP1..JP47 has stations."""
    text = read('v3/station/list/%s.xml' % area)
    if text is not None:
        return text
    m = re.fullmatch(r'JP(\d+)', area)
    if not m or not 1 <= int(m.group(1)) <= 47:
        return None
    pref = {p['id']: p for p in prefectures()}[area]
    blocks = [b for b, a, r in all_stations().values() if a == area or r == 'zenkoku']
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<stations area_id="%s" area_name="%s">\n  %s\n</stations>\n'
            % (area, pref['roman'].upper(), '\n  '.join(blocks)))


def area_station_ids(area):
    if area == 'ALL':
        return list(all_stations())
    text = area_station_list(area)
    return re.findall(r'<id>([^<]+)</id>', text) if text else []


def station_area(sid):
    s = all_stations().get(sid)
    return s[1] if s else None


def area_of(lat, lon):
    for p in prefectures():
        b = p['box']
        if b and b[0] <= lat <= b[1] and b[2] <= lon <= b[3]:
            return p
    return None


# ---------------------------------------------------------------- program guides

PROG_RE = re.compile(r'<prog [^>]*ft="(\d{14})" to="(\d{14})".*?</prog>', re.S)


def day_of(d):
    return d.strftime('%Y%m%d')


def broadcast_day(t):
    """The broadcast day runs from 05:00 to 05:00 the next day."""
    return (t - dt.timedelta(hours=5)).date()


def station_day(sid, date):
    """(name, [prog blocks]) of a station for the broadcast day `date` (a datetime.date)."""
    text = read('v3/program/station/date/%s/%s.xml' % (TEMPLATE_DAY, sid))
    if text is None or not re.fullmatch(r'[A-Z0-9_]+', sid):
        return None
    d, d1 = day_of(date), day_of(date + dt.timedelta(days=1))
    text = re.sub(TEMPLATE_NEXT + '|' + TEMPLATE_DAY, lambda m: d if m.group() == TEMPLATE_DAY else d1, text)
    return tag(text, 'name'), [m.group(0) for m in PROG_RE.finditer(text)]


def guide(stations, ttl=1800):
    """stations: [(sid, name, date string, [prog blocks])] -> the <solvolor> guide XML GuideParser reads."""
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<solvolor>', '  <ttl>%d</ttl>' % ttl,
           '  <srvtime>%d</srvtime>' % int(now().timestamp()), '  <stations>']
    for sid, name, date, progs in stations:
        out += ['    <station id="%s">' % sid, '      <name>%s</name>' % name, '      <progs>',
                '        <date>%s</date>' % date]
        out += ['        ' + p for p in progs]
        out += ['      </progs>', '    </station>']
    out += ['  </stations>', '</solvolor>', '']
    return '\n'.join(out)


def guide_by_date(sids, date):
    st = []
    for sid in sids:
        day = station_day(sid, date)
        if day:
            st.append((sid, day[0], day_of(date), day[1]))
    return guide(st)


def guide_now(sids):
    t = now()
    stamp = t.strftime('%Y%m%d%H%M%S')
    b = broadcast_day(t)
    st, ttl = [], 1800
    for sid in sids:
        today, tomorrow = station_day(sid, b), station_day(sid, b + dt.timedelta(days=1))
        if not today:
            continue
        progs = today[1] + tomorrow[1]
        for i, p in enumerate(progs):
            ft, to = PROG_RE.match(p).groups()
            if ft <= stamp < to:
                end = dt.datetime.strptime(to, '%Y%m%d%H%M%S').replace(tzinfo=JST)
                ttl = min(ttl, max(60, int((end - t).total_seconds())))
                st.append((sid, today[0], day_of(b), progs[i:i + 2]))
                break
    return guide(st, ttl)


def programs_between(sids, first, last):
    """(sid, station name, prog block, ft, to) of every program on broadcast days first..last."""
    out = []
    d = first
    while d <= last:
        for sid in sids:
            day = station_day(sid, d)
            for p in (day[1] if day else []):
                ft, to = PROG_RE.match(p).groups()
                out.append((sid, day[0], p, ft, to))
        d += dt.timedelta(days=1)
    return out


# ---------------------------------------------------------------- generated media

def png(w, h, seed):
    """A plain PNG of one colour (w x h), the colour taken from seed."""
    w, h = max(1, min(w, 2048)), max(1, min(h, 2048))
    c = zlib.crc32(seed.encode())
    rgb = bytes([(c >> 16) & 0xFF | 0x40, (c >> 8) & 0xFF | 0x40, c & 0xFF | 0x40])
    raw = (b'\0' + rgb * w) * h

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


GIF = base64.b64decode('R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7')


def adts_silence(seconds):
    """AAC-LC (ADTS, 48 kHz, mono) frames of silence: each raw block is one single-channel element
    with max_sfb 0 (no spectral data) and END: 01 40 20 07."""
    raw = bytes([0x01, 0x40, 0x20, 0x07])
    n = 7 + len(raw)
    # syncword, MPEG-4, layer 0, no CRC | profile LC(1), 48 kHz(3), channels 1 | length n, fullness 0x7FF
    hdr = bytes([0xFF, 0xF1, (1 << 6) | (3 << 2) | 0, (1 << 6) | (n >> 11),
                 (n >> 3) & 0xFF, ((n & 7) << 5) | 0x1F, 0xFC])
    return (hdr + raw) * round(seconds * 48000 / 1024)


SEGMENT = adts_silence(SEG)


def seg_name(t):
    return t.strftime('%Y%m%d_%H%M%S')


def media_playlist(sid, st):
    lines = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-TARGETDURATION:%d' % SEG]
    if st['live']:
        end = int(now().timestamp()) // SEG * SEG
        start = end - st['window']
    else:
        start, end = st['start'], min(st['end'], int(now().timestamp()))
        start -= start % SEG
    lines.append('#EXT-X-MEDIA-SEQUENCE:%d' % (start // SEG))
    ad_left = 0
    for s in range(start, end, SEG):
        t = dt.datetime.fromtimestamp(s, JST)
        if st['live'] and s % int(CONTROL['ad_every']) == 0:   # a 15 s ad with companion banner and tracking
            ad = 'ad-%s-%s' % (sid, t.strftime('%H%M'))
            track = 'http://log2.adlog.example/cm.gif?ad=%s&ev=' % ad
            lines += ['#EXT-X-AD-ID:%s' % ad, '#EXT-X-DURATION:15.0',
                      '#EXT-X-IMPRESSION:%simpression' % track,
                      '#EXT-X-COMPANION-IMG-PATH:http://solvolor.jp/res/companion/%s.png' % ad,
                      '#EXT-X-COMPANION-LINK:http://player.example/rg/premium/',
                      '#EXT-X-COMPANION-IMG-TRACKING:%scompanion' % track,
                      '#EXT-X-TRACKING-EVENT-START:%sstart' % track, '#EXT-X-TRACKING-EVENT-FQ:%sfq' % track,
                      '#EXT-X-TRACKING-EVENT-MP:%smp' % track, '#EXT-X-TRACKING-EVENT-TQ:%stq' % track,
                      '#EXT-X-TRACKING-EVENT-END:%send' % track, '#EXT-X-DISCONTINUITY']
            ad_left = 15 // SEG
        lines += ['#EXTINF:%d.0,' % SEG, 'https://solvolor.jp/v2/stream/seg/%s/%s_%d.aac' % (sid, seg_name(t), s)]
        if ad_left:
            ad_left -= 1
            if ad_left == 0:
                lines.append('#EXT-X-DISCONTINUITY')
    if not st['live']:
        lines.append('#EXT-X-ENDLIST')
    return '\n'.join(lines) + '\n'


# ---------------------------------------------------------------- handlers
# Each handler gets (req, match) and returns (status, content type, body[, extra headers]).

XML, JSON, TEXT, HTML_T = 'application/xml; charset=utf-8', 'application/json; charset=utf-8', \
    'text/plain; charset=utf-8', 'text/html; charset=utf-8'


def file_or_404(rel, ctype):
    b = read(rel, True)
    return (200, ctype, b) if b is not None else (404, TEXT, b'not found\n')


def h_file(ctype):
    return lambda req, m: file_or_404(m.group(0).lstrip('/'), ctype)


def h_config(req, m):
    return file_or_404('res/app/config/%s.xml' % m.group(1), XML)


def h_update(req, m):
    name = CONTROL['update'] if m.group(1) == 'APP_ID' else m.group(1)
    return file_or_404('res/app/update/%s.json' % os.path.basename(name), JSON)


def h_auth1(req, m):
    if CONTROL['auth1'] == 'refuse':
        msg = 'このアプリは現在ご利用いただけません'
        return 403, TEXT, msg.encode(), {'x-solvolor-errmsg': urllib.parse.quote(msg)}
    token = secrets.token_urlsafe(16)
    off = secrets.randbelow(KEY_OFFSET_MAX + 1)
    with LOCK:
        TOKENS[token] = {'keylength': KEY_LENGTH, 'keyoffset': off, 'areas': None}
    return 200, TEXT, b'please send a partial key\n', {
        'x-solvolor-authtoken': token, 'x-solvolor-keyoffset': str(off), 'x-solvolor-keylength': str(KEY_LENGTH),
        'x-solvolor-apptype': 'hybrid', 'x-solvolor-apptype2': 'tet', 'x-solvolor-delay': '0'}


def h_auth2(req, m):
    if CONTROL['auth2'] == 'error':
        return 500, TEXT, b'internal error\n'
    token = req.headers.get('X-Solvolor-AuthToken', '')
    with LOCK:
        t = TOKENS.get(token)
    if t is None:
        return 401, TEXT, b'unknown auth token\n'
    try:
        key = base64.b64decode(req.headers.get('X-Solvolor-PartialKey', ''), validate=True)
    except ValueError:
        key = b''
    if len(key) != t['keylength']:
        return 401, TEXT, b'bad partial key\n'
    loc = req.headers.get('X-Solvolor-Location')
    if loc:
        try:
            lat, lon = (float(x) for x in loc.split(',')[:2])
            pref = area_of(lat, lon)
        except ValueError:
            return 400, TEXT, b'bad location\n'
    else:
        pref = {p['id']: p for p in prefectures()}.get(CONTROL['ip_area'])
    with LOCK:
        t['areas'] = [pref['id']] if pref else []
    if not pref:
        return 200, TEXT, b'OUT\r\n'
    return 200, TEXT, ('%s,%s,%s\r\n' % (pref['id'], pref['name'], pref['roman'])).encode()


def h_auth_check(req, m):
    with LOCK:
        t = TOKENS.get(req.headers.get('X-Solvolor-AuthToken', ''))
    if not t or not t['areas']:
        return 401, TEXT, b'NG\n'
    return 200, TEXT, ('OK\r\n%s\r\n' % t['areas'][0]).encode()


def h_station_list(req, m):
    text = area_station_list(m.group(1))
    return (200, XML, text.encode()) if text else (404, TEXT, b'unknown area\n')


def h_station_select(req, m):
    sids = area_station_ids(m.group(1))
    if not sids:
        return 404, TEXT, b'unknown area\n'
    st = all_stations()
    items = ['    <item group="station" evid="ss-%s" desc="%s" href="solvolor://player.example/%s" '
             'img="http://solvolor.jp/res/station_select/%s.png" img_large="http://solvolor.jp/res/station_select/%s_l.png"/>'
             % (s, html.escape(tag(st[s][0], 'name') if s in st else s), s, s, s) for s in sids]
    return 200, XML, ('<?xml version="1.0" encoding="UTF-8"?>\n<feed>\n  <meta rotate_sec="10"/>\n  <items>\n%s\n  </items>\n</feed>\n'
                      % '\n'.join(items)).encode()


def parse_day(s):
    return dt.datetime.strptime(s, '%Y%m%d').date()


def h_guide_date(req, m):
    sids = area_station_ids(m.group(2))
    return (200, XML, guide_by_date(sids, parse_day(m.group(1))).encode()) if sids else (404, TEXT, b'unknown area\n')


def h_guide_station(req, m):
    if not station_day(m.group(2), parse_day(m.group(1))):
        return 404, TEXT, b'unknown station\n'
    return 200, XML, guide_by_date([m.group(2)], parse_day(m.group(1))).encode()


def h_guide_top(req, m):
    # /v3/program/top/<dir>/<file>.xml: no caller tells the two parts apart; a guide of today for the
    # area or station the file names.
    f = m.group(2)
    sids = area_station_ids(f) if re.fullmatch(r'JP\d+|ALL', f) else [f]
    return 200, XML, guide_by_date(sids, broadcast_day(now())).encode()


def h_guide_now(req, m):
    sids = area_station_ids(m.group(1))
    return (200, XML, guide_now(sids).encode()) if sids else (404, TEXT, b'unknown area\n')


def h_stream_list(req, m):
    if m.group(2) not in all_stations():
        return 404, TEXT, b'unknown station\n'
    return 200, XML, read('v3/station/stream/stream.xml').replace('{station}', m.group(2)).encode()


def ts_param(q, *names):
    for n in names:
        if q.get(n):
            return int(dt.datetime.strptime(q[n], '%Y%m%d%H%M%S').replace(tzinfo=JST).timestamp())
    return None


def h_playlist_create(req, m):
    sid = m.group(1)
    q = req.query
    with LOCK:
        t = TOKENS.get(req.headers.get('X-Solvolor-AuthToken', ''))
    if not t or t['areas'] is None:
        return 401, TEXT, b'auth token not valid\n'
    if sid not in all_stations():
        return 404, TEXT, b'unknown station\n'
    in_area = any(sid in area_station_ids(a) for a in t['areas'])
    if not in_area and CONTROL['premium'] != '1':
        return 403, TEXT, b'area-free needs the premium privilege\n', {'x-solvolor-reject-code': '113'}
    start = ts_param(q, 'seek', 'start_at', 'ft')
    live = start is None
    st = {'station': sid, 'live': live, 'window': max(3, min(60, int(q.get('l', '30') or 30) // SEG)) * SEG}
    if not live:
        end = ts_param(q, 'end_at', 'to') or start + 3600
        if start > int(now().timestamp()):
            return 403, TEXT, b'not yet on air\n', {'x-solvolor-reject-code': '122'}
        st.update(start=start, end=end)
    sess = secrets.token_hex(8)
    with LOCK:
        STREAMS[sess] = st
    body = ('#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=52973,CODECS="mp4a.40.2"\n'
            'https://solvolor.jp/v2/stream/%s/%s/chunklist.m3u8\n' % (sid, sess))
    return 200, 'application/vnd.apple.mpegurl', body.encode()


def h_chunklist(req, m):
    with LOCK:
        st = STREAMS.get(m.group(2))
    if not st:
        return 404, TEXT, b'unknown stream session\n'
    return 200, 'application/vnd.apple.mpegurl', media_playlist(m.group(1), st).encode()


def h_segment(req, m):
    with LOCK:
        for k in ('seg_fail', 'seg_bad'):
            if int(CONTROL[k]) > 0:
                CONTROL[k] = str(int(CONTROL[k]) - 1)
                return (503, TEXT, b'segment not ready\n') if k == 'seg_fail' else (200, 'audio/aac', bytes(len(SEGMENT)))
    return 200, 'audio/aac', SEGMENT


def form(req):
    return {k: v[-1] for k, v in urllib.parse.parse_qs(req.body.decode('utf-8', 'replace')).items()}


def member(session, status='200', message=''):
    base = json.loads(read('v4/api/member/login.json'))
    premium = CONTROL['premium'] == '1'
    base.update(solvolor_session=session, message=message or base['message'], status=status,
                privileges=['1'] if premium else [], paid_member='1' if premium else '0')
    if CONTROL['unpaid'] == '1':
        base.update(unpaid='1', unpaid_message='お支払いが確認できていません。')
    return 200, JSON, json.dumps(base, ensure_ascii=False).encode()


def member_error(status, cause, message):
    # The app reads a refusal from the JSON's status field, so the answer itself is a 200.
    return 200, JSON, json.dumps({'status': str(status), 'cause': cause, 'message': message,
                                     'error_message': message}, ensure_ascii=False).encode()


def h_login(req, m):
    f = form(req)
    if not f.get('mail') or not f.get('pass') or f['pass'] == 'wrong':
        return member_error(400, 'login_failed', 'メールアドレスまたはパスワードが正しくありません')
    s = secrets.token_hex(16)
    with LOCK:
        SESSIONS[s] = f['mail']
    return member(s)


def h_logout(req, m):
    with LOCK:
        SESSIONS.pop(form(req).get('solvolor_session', ''), None)
    return 200, JSON, json.dumps({'status': '200', 'message': 'ログアウトしました'}, ensure_ascii=False).encode()


def h_session_refresh(req, m):
    f = form(req)
    s = f.get('solvolor_session', '')
    with LOCK:
        mail = SESSIONS.get(s)
        if mail is not None and f.get('sub') == '1' and f.get('new') == '1':
            s = secrets.token_hex(16)   # a sub-session for the player
            SESSIONS[s] = mail
    if mail is None:
        return member_error(400, 'session_expired', 'ログインの有効期限が切れました')
    return member(s, message='セッションを更新しました')


def search_rows(f, future):
    t = now()
    today = broadcast_day(t)
    first = dt.date.fromisoformat(f['start_day']) if f.get('start_day') else today - dt.timedelta(days=7)
    last = dt.date.fromisoformat(f['end_day']) if f.get('end_day') else today + dt.timedelta(days=7)
    area = f.get('area_id') or f.get('cur_area_id') or 'JP13'
    # region_id=all (no region chosen) searches every station
    sids = area_station_ids('ALL' if f.get('region_id') == 'all' else area) or area_station_ids('JP13')
    stamp = t.strftime('%Y%m%d%H%M%S')
    keys = [k for k in re.split(r'\s+', f.get('key', '')) if k]
    rows = []
    for sid, name, p, ft, to in programs_between(sids, first, last):
        text = ' '.join(tag(p, n) for n in ('title', 'pfm', 'desc'))
        if keys and not all(k in text for k in keys):
            continue
        status = 'past' if to <= stamp else ('now' if ft <= stamp else 'future')
        if (f.get('filter') == 'past' and status != 'past') or (future and status == 'past'):
            continue
        fmt = lambda s: '%s-%s-%s %s:%s:%s' % (s[:4], s[4:6], s[6:8], s[8:10], s[10:12], s[12:14])
        rows.append({'start_time': fmt(ft), 'end_time': fmt(to), 'start_time_s': '%s:%s' % (ft[8:10], ft[10:12]),
                     'end_time_s': '%s:%s' % (to[8:10], to[10:12]),
                     'program_date': day_of(broadcast_day(dt.datetime.strptime(ft, '%Y%m%d%H%M%S'))),
                     'station_id': sid, 'title': html.unescape(tag(p, 'title')), 'performer': html.unescape(tag(p, 'pfm')),
                     'description': html.unescape(tag(p, 'desc')), 'info': html.unescape(tag(p, 'info')),
                     'program_url': tag(p, 'url'), 'img': tag(p, 'img'), 'status': status,
                     'metas': [{'name': a, 'value': b} for a, b in re.findall(r'<meta name="([^"]*)" value="([^"]*)"/>', p)]})
    return rows, first, last, area


def h_search(req, m):
    f = form(req) if req.body else req.query
    rows, first, last, area = search_rows(f, f.get('filter', '').startswith('future'))
    page, limit = int(f.get('page_idx') or 0), int(f.get('row_limit') or 50)
    meta = {'key': [f.get('key', '')], 'station_id': [], 'area_id': [area], 'cur_area_id': f.get('cur_area_id', area),
            'region_id': f.get('region_id', ''), 'start_day': first.isoformat(), 'end_day': last.isoformat(),
            'filter': f.get('filter', ''), 'result_count': len(rows), 'page_idx': page, 'row_limit': limit,
            'kakuchou': [], 'suisengo': ''}
    return 200, JSON, json.dumps({'meta': meta, 'data': rows[page * limit:(page + 1) * limit]},
                                 ensure_ascii=False, indent=1).encode()


def h_suggest(req, m):
    f = form(req) if req.body else req.query
    key = f.get('key', '')
    base = json.loads(read('v3/api/program/search/suggest.json'))
    words = [d['key'] for d in base['data']]
    rows, *_ = search_rows(dict(f, key=''), False)
    words += [r['title'] for r in rows]
    seen, data = set(), []
    for w in words:
        if key and key in w and w not in seen:
            seen.add(w)
            data.append({'key': w, 'action_rank': len(data) + 1})
    base['meta'].update(key=[key], result_count=len(data[:10]))
    base['data'] = data[:10]
    return 200, JSON, json.dumps(base, ensure_ascii=False).encode()


def h_information(req, m):
    b = read('v2/information2/%s.xml' % m.group(1)) or read('v2/information2/JP13.xml')
    # Each item is dated so many days before today, and info_age days older still.
    b = re.sub(r'DAYS_AGO_(\d+)', lambda d: (now() - dt.timedelta(days=int(d.group(1)) + int(CONTROL['info_age'])))
               .strftime('%Y/%m/%d'), b)
    return 200, XML, b.encode()


def h_bansen(req, m):
    b = read('v3/radioweb/bansen/%s.xml' % m.group(1), True)
    return 200, XML, b or b'<?xml version="1.0" encoding="UTF-8"?>\n<radioweb/>\n'


def h_bansen_station(req, m):
    items = []
    for f in sorted(os.listdir(os.path.join(DATA, 'v3/radioweb/bansen'))):
        if f.endswith('.xml'):
            items += [b for b in re.findall(r'  <item>.*?\n  </item>', read('v3/radioweb/bansen/' + f), re.S)
                      if tag(b, 'station_id') == m.group(1)]
    return 200, XML, ('<?xml version="1.0" encoding="UTF-8"?>\n<radioweb>\n%s\n</radioweb>\n' % '\n'.join(items)).encode()


def feed_items(sid, section):
    """A few items of one feed section for a station, made from its program of now."""
    t = now()
    day = station_day(sid, broadcast_day(t)) or ('', [])
    title = tag(day[1][0], 'title') if day[1] else ''
    stamp = t.strftime('%Y-%m-%d %H:%M:%S')
    if section == 'noa':
        return ['<item itemid="%s-noa-%d" stamp="%s" title="冬の歌 %d" artist="ソルボラ・バンド" img="http://solvolor.jp/res/noa/%s-%d.png" '
                'amazon="http://shop.player.example/a/%d" recochoku="http://shop.player.example/r/%d"/>'
                % (sid, i, stamp, i, sid, i, i, i) for i in (1, 2)]
    if section == 'sns':
        return ['<item itemid="%s-sns-1" type="twitter" stamp="%s" screen_name="solvolor_%s" name="%s" '
                'text="%sを聴いています" img="http://solvolor.jp/res/sns/%s.png"/>' % (sid, stamp, sid.lower(), sid, title, sid)]
    if section == 'topic':
        return ['<item itemid="%s-topic-%d" evid="%s-topic-%d" stamp="%s" desc="トピック %d" href="http://player.example/rg/topic/%d/"/>'
                % (sid, i, sid, i, stamp, i, i) for i in (1, 2)]
    items = ['<item itemid="%s-%s-1" evid="%s-%s-1" type="%s" title="%s のお知らせ" desc="番組からのお知らせです" '
             'href="http://player.example/rg/%s/" img="http://solvolor.jp/res/feed/%s-%s.png" event="none"/>'
             % (sid, section, sid, section, section, html.escape(title), sid.lower(), sid, section)]
    if section == 'extra':   # the synchro ad, shown once per evid beside the live program
        items.append('<item itemid="%s-synchro-1" evid="%s-synchro-1" type="ad" title="%s" event="right_expand" '
                     'content_url="http://player.example/rg/synchro/%s/"/>' % (sid, sid, html.escape(title), sid.lower()))
    return items


def h_feed(req, m):
    """A station's feed section, in the <feed><station/><section> form FeedItem.parseFeed reads;
    the player's topics (/v3/feed/<app>/topic/<station>.xml) come in its extra section."""
    sid, section = m['station'], m['section']
    items = feed_items(sid, section)
    if section not in ('sns', 'extra', 'cm', 'noa'):
        section = 'extra'
    body = '<?xml version="1.0" encoding="UTF-8"?>\n<feed>\n  <station id="%s"/>\n  <%s>\n    %s\n  </%s>\n</feed>\n' % (
        sid, section, '\n    '.join(items), section)
    return 200, XML, body.encode()


def h_noa(req, m):
    return h_feed(req, {'station': req.query.get('station_id', ''), 'section': 'noa'})


def h_rotating_feed(req, m):
    """/v2/areafeed and /v2/station/feed: the <feed><meta/><items/> banner format."""
    key = m.group('key')
    items = ['    <item group="topic" evid="%s-%d" desc="トピック %d" href="http://player.example/rg/topic/%d/" '
             'img="http://solvolor.jp/res/topic/%s-%d.png"/>' % (key, i, i, i, key, i) for i in (1, 2)]
    return 200, XML, ('<?xml version="1.0" encoding="UTF-8"?>\n<feed>\n  <meta rotate_sec="10"/>\n  <items>\n%s\n  </items>\n</feed>\n'
                      % '\n'.join(items)).encode()


def h_local_station(req, m):
    q = req.query
    return 200, JSON, json.dumps({'local_station': [{'area_id': q.get('area_id', ''),
                                                     'station_id': q.get('station_id', '')}]}).encode()


def h_policy(req, m):
    text = read('rg/policy/index.html')
    if CONTROL['policy_date']:
        text = re.sub(r'(<meta name="date" content=")[^"]*', r'\g<1>' + CONTROL['policy_date'], text)
    return 200, HTML_T, text.encode()


def h_image(req, m):
    size = re.search(r'(\d+)x(\d+)', m.group(0))
    w, h = (int(size.group(1)), int(size.group(2))) if size else (64, 64)
    return 200, 'image/png', png(w, h, m.group(0))


def h_movie(req, m):
    # Placeholder: no video encoder here; pre-roll video playback gets an empty MP4 body.
    return 200, 'video/mp4', b''


def h_gz(req, m):
    return 200, 'application/octet-stream', gzip.compress(bytes(range(256)) * 1024, mtime=0)


def h_record_ok(req, m):
    record(req)
    if req.path_only.endswith('.gif'):
        return 200, 'image/gif', GIF
    return 200, JSON, b'{"status":"200"}'


# ---------------------------------------------------------------- the location SDK's vendor

def sdk_json(req):
    try:
        body = json.loads(req.body.decode('utf-8'))
    except (UnicodeDecodeError, ValueError):
        return None
    return body if isinstance(body, dict) else None


def h_sdk_appauth(req, m):
    # NetworkAccessor.requestAppAuth: JSON os, app, uuid, time, app_auth (signed by AppAuthSigner with
    # the app's key, which this server does not hold: recorded, not verified), ppsdk_ver.
    # PPSDKManager.serviceStart: 200 applies the answer, 400/401 is code 1003, any other code 1002.
    record(req)
    b = sdk_json(req)
    if CONTROL['sdk_auth'] == 'error':
        return 500, TEXT, b'internal error\n'
    if (not b or b.get('os') != 'android' or not b.get('uuid') or not str(b.get('time', '')).isdigit()
            or not b.get('app_auth') or b.get('app') != req.headers.get('App-Name')):
        return 400, JSON, b'{"status_code":4000}'
    if CONTROL['sdk_auth'] == 'refuse' or b['app'] != SDK_APP:
        return 401, JSON, b'{"status_code":4010}'
    return file_or_404('ppsdk3/appauth.json', JSON)


def h_sdk_s3(req, m):
    # S3 objects under ppsdk3-s3/<sha256("android/<package>")>/: resource/info.json.gz
    # (ControllerFactory.applyS3ResourceResponse), geo/list/index<N>.json.gz (S3ResourceAccessor.listObjects)
    # and the geo files the index names (GeoDataWriter). HttpFetcher gunzips by the ".json.gz?" in the
    # URL, so the body is gzip itself (no Content-Encoding). Each request carries the SDK's uuid.
    record(req)
    if m.group(1) != SDK_APP_HASH:
        return 404, TEXT, b'no such app\n'
    if not req.query.get('uuid'):
        return 403, TEXT, b'uuid missing\n'
    text = read('ppsdk3-s3/%s.json' % m.group(2)) if '..' not in m.group(2) else None
    if text is None:
        return 404, TEXT, b'not found\n'
    return 200, 'application/gzip', gzip.compress(text.replace('{app}', SDK_APP_HASH).encode(), mtime=0)


def h_sdk_disclosure(req, m):
    # User-information disclosure (DisclosureModel: /ppsdk3/<user agent>/...): the two pages and
    # data.json.gz (gzip body, HttpContentFetcher; status_code 2000 and data.title/content...).
    record(req)
    ua, name = m.group(1), m.group(2)
    text = read('ppsdk3/_ua/%s' % name.replace('.gz', ''))
    text = text.replace('{ua}', html.escape(ua) if name.endswith('.html') else ua)
    if name.endswith('.gz'):
        return 200, 'application/gzip', gzip.compress(text.encode(), mtime=0)
    return 200, HTML_T, text.encode()


def h_sdk_log(req, m):
    # LogRequestBuilder: JSON os, ver, app, uuid, timestamp, logs{category: [..]} with a PPAUTH
    # signature header (recorded, not verified). SendLogTask and LogSenderManager count only status
    # 200 as sent; anything else keeps the logs for the next send.
    record(req)
    with LOCK:
        if int(CONTROL['sdk_log_fail']) > 0:
            CONTROL['sdk_log_fail'] = str(int(CONTROL['sdk_log_fail']) - 1)
            return 503, TEXT, b'log store unavailable\n'
    b = sdk_json(req)
    if (not b or b.get('os') != 'android' or not b.get('uuid') or not isinstance(b.get('timestamp'), int)
            or not isinstance(b.get('logs'), dict) or 'ver' not in b or b.get('app') != req.headers.get('App-Name')):
        return 400, JSON, b'{"status_code":4000}'
    return 200, JSON, b'{"status_code":2000}'


def h_page(req, m):
    title = html.escape('%s%s' % (req.host, req.path_only))
    body = ('<!DOCTYPE html>\n<html><head><meta charset="UTF-8"><title>%s</title></head>\n'
            '<body><h1>%s</h1><p>Stand-in page of stubs/server/server.py.</p></body></html>\n' % (title, title))
    return 200, HTML_T, body.encode()


def h_control(req, m):
    action = m.group(1)
    with LOCK:
        if action == 'reset':
            CONTROL.clear()
            CONTROL.update(DEFAULTS)
            TOKENS.clear()
            SESSIONS.clear()
            STREAMS.clear()
        elif action == 'control':
            args = dict(req.query, **(form(req) if req.body else {}))
            for k, v in args.items():
                if k not in DEFAULTS:
                    return 400, TEXT, ('unknown setting %s\n' % k).encode()
                CONTROL[k] = v
        elif action == 'records':
            f = RECORD['file']
            return 200, 'application/x-ndjson', open(f, 'rb').read() if f and os.path.exists(f) else b''
        return 200, JSON, json.dumps(CONTROL).encode()


A = 'api'      # solvolor.jp, http and https
P = 'page'     # page hosts and the pages under solvolor.jp
ROUTES = [
    # (host class, method, path pattern, handler)
    ('any', 'ANY', r'/_stub/(control|reset|records)', h_control),
    (A, 'GET', r'/res/app/config/([A-Za-z0-9_]+)\.xml', h_config),
    (A, 'GET', r'/res/app/update/([A-Za-z0-9_]+)\.json', h_update),
    (A, 'GET', r'/res/app/store_version/[A-Za-z0-9_]+\.xml', h_file(XML)),
    (A, 'GET', r'/res/station-frequency\.xml', h_file(XML)),
    (A, 'GET', r'/v2/api/auth1', h_auth1),
    (A, 'GET', r'/v2/api/auth2', h_auth2),
    (A, 'GET', r'/v2/api/auth_check', h_auth_check),
    (A, 'GET', r'/v3/station/list/ALL\.xml', lambda req, m: file_or_404('v3/station/region/list-with-all.xml', XML)),  # every station
    (A, 'GET', r'/v3/station/list/([A-Z0-9]+)\.xml', h_station_list),
    (A, 'GET', r'/v3/station/region/list-with-all\.xml', h_file(XML)),
    (A, 'GET', r'/v2/station_select/([A-Z0-9]+)\.xml', h_station_select),
    (A, 'GET', r'/v2/station/exclude_areafree/list\.json', h_file(JSON)),
    (A, 'GET', r'/v3/program/date/(\d{8})/([A-Z0-9]+)\.xml', h_guide_date),
    (A, 'GET', r'/v3/program/station/date/(\d{8})/([A-Z0-9_]+)\.xml', h_guide_station),
    (A, 'GET', r'/v3/program/top/([^/]+)/([A-Z0-9_]+)\.xml', h_guide_top),
    (A, 'GET', r'/v3/program/now/([A-Z0-9]+)\.xml', h_guide_now),
    (A, 'GET', r'/v3/station/stream/([^/]+)/([A-Z0-9_]+)\.xml', h_stream_list),
    (A, 'GET', r'/v2/api/playlist_create/([A-Z0-9_]+)', h_playlist_create),
    (A, 'GET', r'/v2/stream/([A-Z0-9_]+)/([0-9a-f]+)/chunklist\.m3u8', h_chunklist),
    (A, 'GET', r'/v2/stream/seg/([A-Z0-9_]+)/[0-9_]+\.aac', h_segment),
    (A, 'POST', r'/v[23]/api/program/search', h_search),
    (A, 'POST', r'/v3/api/program/search/suggest', h_suggest),
    (A, 'POST', r'/v4/api/member/login', h_login),
    (A, 'POST', r'/v4/api/member/logout', h_logout),
    (A, 'POST', r'/v4/api/member/session_refresh', h_session_refresh),
    (A, 'POST', r'/v3/api/sns/solvolor-(update|delete)', h_record_ok),
    (A, 'GET', r'/v2/appinfo/[A-Za-z0-9_]+\.txt', h_file(TEXT)),
    (A, 'GET', r'/v2/information2/([A-Z0-9]+)\.xml', h_information),
    (A, 'GET', r'/v3/radioweb/bansen/station/([A-Z0-9_]+)\.xml', h_bansen_station),
    (A, 'GET', r'/v3/radioweb/bansen/([A-Z0-9]+)\.xml', h_bansen),
    (A, 'GET', r'/v3/feed/android/(?P<station>[A-Z0-9_]+)/(?P<section>[a-z]+)\.xml', h_feed),
    (A, 'GET', r'/v3/feed/[^/]+/(?P<section>sns|extra|cm|noa|topic)/(?P<station>[A-Z0-9_]+)\.xml', h_feed),
    (A, 'GET', r'/v2/areafeed/(?P<key>[^/]+)/[^/]+\.xml', h_rotating_feed),
    (A, 'GET', r'/v2/station/feed/(?P<key>[^/]+)/[^/]+\.xml', h_rotating_feed),
    (A, 'GET', r'/v2/api/noa', h_noa),
    (A, 'GET', r'/v2/api/local_station', h_local_station),
    (A, 'GET', r'/(movie|jacket)-list\.xml', h_file(XML)),
    (A, 'GET', r'/howto/index\.xml', h_file(XML)),
    (A, 'GET', r'/rg/policy/index\.html', h_policy),
    (A, 'GET', r'/rg/bandwidth-test\.gz', h_gz),
    (A, 'GET', r'/.*\.mp4', h_movie),
    (A, 'GET', r'/.*\.(png|jpg|jpeg|gif)', h_image),
    (A, 'GET', r'/(rg|campaign|contact_app[0-9]|noa_smh|share)(/.*)?', h_page),
    ('log', 'ANY', r'/.*', h_record_ok),
    ('sdklog', 'POST', r'/1\.0\.0/log', h_sdk_log),                  # SDK log upload (S4)
    ('vendor', 'POST', r'/ppsdk3/appauth', h_sdk_appauth),              # SDK app auth (S1)
    ('vendor', 'GET', r'/ppsdk3-s3/([0-9a-f]{64})/([A-Za-z0-9_./-]+)\.json\.gz', h_sdk_s3),  # resource info, geo (S1, S3)
    ('vendor', 'GET', r'/ppsdk3/(.+)/(lightmode\.html|darkmode\.html|data\.json\.gz)', h_sdk_disclosure),  # S5
    ('vendor', 'GET', r'/.*', h_page),
    (P, 'GET', r'/.*\.(png|jpg|jpeg|gif)', h_image),
    (P, 'GET', r'/.*', h_page),
]
ROUTES = [(hc, meth, re.compile(p), h) for hc, meth, p, h in ROUTES]


def host_class(host):
    if host in API_HOSTS or re.fullmatch(r'127\.0\.0\.1|localhost', host):
        return A
    if host in LOG_HOSTS:
        return 'log'
    if host in SDK_LOG_HOSTS:
        return 'sdklog'
    if host.endswith('vendor.example'):
        return 'vendor'
    return P


def record(req):
    f = RECORD['file']
    if not f:
        return
    try:
        body = req.body.decode('utf-8')
    except UnicodeDecodeError:
        body = 'base64:' + base64.b64encode(req.body).decode()
    line = json.dumps({'time': now().isoformat(), 'method': req.command, 'host': req.host, 'path': req.path_only,
                       'query': req.query, 'headers': dict(req.headers.items()), 'body': body}, ensure_ascii=False)
    with LOCK, open(f, 'a', encoding='utf-8') as out:
        out.write(line + '\n')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'solvolor-stub/1'

    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        self.path_only = url.path
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        n = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(n) if n else b''
        self.host = (self.headers.get('Host') or 'solvolor.jp').split(':')[0].lower()
        hc = host_class(self.host)
        method = 'GET' if self.command == 'HEAD' else self.command
        res = (404, TEXT, b'not found\n')
        for rhc, rmeth, rx, h in ROUTES:
            if rhc in ('any', hc) and rmeth in ('ANY', method):
                m = rx.fullmatch(url.path)
                if m:
                    try:
                        res = h(self, m)
                    except Exception as e:  # a bad request must still get an answer
                        res = (500, TEXT, ('%s: %s\n' % (type(e).__name__, e)).encode())
                    break
        status, ctype, body = res[:3]
        headers = res[3] if len(res) > 3 else {}
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Cache-Control', 'no-cache')
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s %s\n' % (now().strftime('%H:%M:%S'), getattr(self, 'host', '-'), fmt % args))


# ---------------------------------------------------------------- TLS and start

def hosts():
    names = []
    with open(HOSTS_FILE, encoding='utf-8') as f:
        for line in f:
            parts = line.split('#', 1)[0].split()
            names += [n for n in parts[1:] if n not in names]
    return names


def make_tls(run_dir):
    """A self-signed certificate for every host of stubs/hosts, and a Java trust store holding it."""
    os.makedirs(run_dir, exist_ok=True)
    key, crt, jks = (os.path.join(run_dir, n) for n in ('server.key', 'server.crt', 'truststore.jks'))
    san = ','.join('DNS:' + h for h in hosts())
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-subj',
                    '/CN=solvolor.jp stand-in', '-addext', 'subjectAltName=' + san,
                    '-addext', 'basicConstraints=critical,CA:TRUE', '-keyout', key, '-out', crt],
                   check=True, capture_output=True)
    if os.path.exists(jks):
        os.remove(jks)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'solvolor-stub', '-file', crt,
                    '-keystore', jks, '-storepass', 'changeit', '-storetype', 'JKS'], check=True, capture_output=True)
    return key, crt, jks


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--run-dir', default='target/stub-server')
    ap.add_argument('--port-http', type=int, default=80)
    ap.add_argument('--port-https', type=int, default=443)
    ap.add_argument('--bind', default='127.0.0.1')
    ap.add_argument('--record', help='JSON-lines file for the beacons and logs (default RUN_DIR/record.jsonl)')
    a = ap.parse_args()
    RECORD['file'] = os.path.abspath(a.record or os.path.join(a.run_dir, 'record.jsonl'))
    key, crt, jks = make_tls(a.run_dir)
    httpd = ThreadingHTTPServer((a.bind, a.port_http), Handler)
    httpsd = ThreadingHTTPServer((a.bind, a.port_https), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(crt, key)
    # the handshake runs on the first read, in the request's own thread
    httpsd.socket = ctx.wrap_socket(httpsd.socket, server_side=True, do_handshake_on_connect=False)
    for s in (httpd, httpsd):
        s.daemon_threads = True
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print('ready http=%d https=%d truststore=%s record=%s' % (a.port_http, a.port_https, os.path.abspath(jks),
                                                            RECORD['file']), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()

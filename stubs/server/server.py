#!/usr/bin/env python3
# Stand-in for the city's server and for outside web APIs (weather, reverse geocoding,
# static map, map tiles), used by the tests and the start command. Python 3 stdlib only.
# One port, three roles: /szcg/... is the city server; absolute-URL requests and CONNECT
# (TLS with a generated self-signed cert) make it a proxy for the outside hosts.
# Usage: python3 stubs/server/server.py [--port 18081] [--dir .stub]
import argparse, copy, html, json, math, mimetypes, os, re, secrets, ssl, struct
import subprocess, sys, threading, traceback, uuid, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    SEED = json.load(f)
SANS = ['*.amap.com', 'amap.com', 'restapi.amap.com', 'webapi.amap.com',
        '*.is.autonavi.com', '*.autonavi.com', 'apis.baidu.com', '*.baidu.com']
CST = timezone(timedelta(hours=8))
STATES = {'0': '不予立案', '1': '待处理', '2': '已立案'}
LOCK = threading.RLock()
ST = {}  # live state: users, cases, reports, tokens, next id
CFG = {'dir': '.stub', 'port': 18081, 'ssl': None}


def reset():
    with LOCK:
        ST.clear()
        ST.update(copy.deepcopy({k: SEED[k] for k in ('users', 'cases', 'reports')}))
        ST['tokens'] = {}
        ST['next'] = max([int(r['id']) for r in ST['reports']] + [5000]) + 1


def now():
    return datetime.now(CST).strftime('%Y-%m-%d %H:%M:%S')


def millis(v):
    if isinstance(v, (int, float)):
        return int(v)
    return int(datetime.strptime(v, '%Y-%m-%d %H:%M:%S').replace(tzinfo=CST).timestamp() * 1000)


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def colour(name):
    c = zlib.crc32(name.encode())
    return (c >> 16 & 255, c >> 8 & 255, c & 255)


# ---- reply helpers: (status, body bytes, content type) ----
def J(obj):
    return 200, json.dumps(obj, ensure_ascii=False).encode(), 'application/json;charset=utf-8'


def T(text):
    return 200, text.encode(), 'text/plain;charset=utf-8'


def PNG(data):
    return 200, data, 'image/png'


def E(x):
    return html.escape(str(x))


def page(title, *tables):
    out = ['<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" '
           f'content="width=device-width"><title>{E(title)}</title></head><body><h3>{E(title)}</h3>']
    for cap, head, rows in tables:
        out.append(f'<table border="1" cellspacing="0"><caption>{E(cap)}</caption><tr>'
                   + ''.join(f'<th>{E(x)}</th>' for x in head) + '</tr>')
        out += ['<tr>' + ''.join(f'<td>{E(x)}</td>' for x in r) + '</tr>' for r in rows]
        if not rows:
            out.append(f'<tr><td colspan="{len(head)}">无</td></tr>')
        out.append('</table>')
    return 200, (''.join(out) + '</body></html>').encode(), 'text/html;charset=utf-8'


def counts(keys):
    d = {}
    for k in keys:
        d[k] = d.get(k, 0) + 1
    return sorted(d.items())


# ---- request parsing ----
def form(ctype, query, body):
    p = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
    files = []  # (field, filename, bytes)
    m = re.search(r'boundary="?([^";]+)', ctype)
    if ctype.startswith('multipart/') and m:
        for part in body.split(b'--' + m.group(1).encode())[1:]:
            if part.startswith(b'--'):
                break
            head, _, data = part.partition(b'\r\n\r\n')
            data = data[:-2] if data.endswith(b'\r\n') else data
            head = head.decode('utf-8', 'replace')
            name, fn = re.search(r'\bname="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
            if not name:
                continue
            if fn:
                if fn.group(1) or data:
                    files.append((name.group(1), fn.group(1), data))
            else:
                p[name.group(1)] = data.decode('utf-8', 'replace')
    elif body:
        p.update({k: v[0] for k, v in parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()})
    return p, files


def save(files):
    """Store uploads under DIR/upload with unique names; returns [(field, stored name)]."""
    up = os.path.join(CFG['dir'], 'upload')
    os.makedirs(up, exist_ok=True)
    out = []
    for field, fn, data in files:
        ext = os.path.splitext(fn)[1].lower()
        name = uuid.uuid4().hex[:16] + (ext if re.fullmatch(r'\.[a-z0-9]{1,8}', ext) else '')
        with open(os.path.join(up, name), 'wb') as f:
            f.write(data)
        out.append((field, name))
    return out


# ---- outside hosts ----
def weather(path, p):
    if path != '/apistore/weatherservice/cityname':
        return None
    name = p.get('cityname', '')
    c = SEED['cities'].get(name)
    if not c:
        return J({'errNum': -1, 'errMsg': 'city not found', 'retData': {}})
    return J({'errNum': 0, 'errMsg': 'success', 'retData': dict(city=name, **c)})


def amap(host, path, p):
    if host.endswith('.is.autonavi.com'):
        return PNG(png(256, 256, (233, 229, 220))) if path.startswith('/appmaptile') else None
    if host != 'restapi.amap.com':
        return None
    if path == '/v3/staticmap':
        m = re.fullmatch(r'(\d+)\D(\d+)', p.get('size', ''))
        w, h = (min(max(int(m.group(1)), 1), 530), min(max(int(m.group(2)), 1), 240)) if m else (530, 240)
        return PNG(png(w, h, (200, 220, 240)))
    if path != '/v3/geocode/regeo':
        return None
    try:
        lng, lat = map(float, p.get('location', '').split(','))
    except ValueError:
        return J({'status': '0', 'info': 'INVALID_PARAMS', 'infocode': '20000'})
    k = math.cos(math.radians(lat))
    pl = min(SEED['places'], key=lambda x: math.hypot((x['lng'] - lng) * k, x['lat'] - lat))
    comp = {'country': '中国', 'province': pl['province'], 'city': pl['city'], 'citycode': pl['citycode'],
            'district': pl['district'], 'adcode': pl['adcode'], 'township': pl['township'],
            'towncode': pl['adcode'] + '000000',
            'streetNumber': {'street': pl['street'], 'number': '1号', 'location': f"{pl['lng']},{pl['lat']}",
                             'direction': '', 'distance': '0'},
            'neighborhood': {}, 'building': {}, 'businessAreas': []}
    addr = pl['province'] + pl['city'] + pl['district'] + pl['township'] + pl['name']
    return J({'status': '1', 'info': 'OK', 'infocode': '10000',
              'regeocode': {'formatted_address': addr, 'addressComponent': comp,
                            'pois': [], 'roads': [], 'roadinters': [], 'aois': []}})


# ---- the city server ----
ACTIONS = {'app/' + a + '.action' for a in (
    'Login!logout', 'Menus!topMenu', 'Rwhc!list', 'Rwhc!view', 'Rwhc!check', 'UInfo', 'UInfo!chgpsd', 'ReportList',
    'AppearList', 'AppearList!addTask', 'AppearList!getTask', 'AppearList!delTask')} | {'page/ajcx', 'page/tj'}


def city(path, p, files, host):
    if path == '__reset':
        reset()
        return T('ok')
    m = re.fullmatch(r'(images|upload)/([\w.-]+)', path)
    if m:
        if m.group(1) == 'images':
            return PNG(png(64, 64, colour(m.group(2)))) if m.group(2).endswith('.png') else None
        fp = os.path.join(CFG['dir'], 'upload', m.group(2))
        if not os.path.isfile(fp):
            return None
        with open(fp, 'rb') as f:
            return 200, f.read(), mimetypes.guess_type(fp)[0] or 'application/octet-stream'
    if path == 'app/Login!login.action':
        u = ST['users'].get(p.get('userName', ''))
        if not u or u['password'] != p.get('password'):
            return J({'result': 'false', 'msg': '用户名或密码错误'})
        u['prev_date'], u['log_date'] = u['log_date'], int(datetime.now().timestamp() * 1000)
        u['log_cnt'] += 1
        tok = secrets.token_hex(16)
        ST['tokens'][tok] = p['userName']
        return J({'result': 'true', 'token': tok})
    if path not in ACTIONS:
        return None
    tok = p.get('token', '')
    login = ST['tokens'].get(tok)
    if not login:
        return 401, b'', None
    u = ST['users'][login]
    base = f'http://{host}/szcg/'
    mine = [c for c in ST['cases'] if c['user'] == login]
    reps = sorted((r for r in ST['reports'] if r['user'] == login),
                  key=lambda r: (r['taskDate'], int(r['id'])), reverse=True)
    try:
        pg = max(int(p.get('page') or 0), 0)
    except ValueError:
        pg = 0
    case = next((c for c in mine if c['id'] == p.get('id')), None)
    rep = next((r for r in reps if r['id'] == p.get('id')), None)

    if path == 'app/Login!logout.action':
        ST['tokens'].pop(tok, None)
        return J({'result': 'true'})
    if path == 'app/Menus!topMenu.action':
        return J([dict(m, url=f"{base}{m['url']}?token={tok}" if m['url'] else '') for m in SEED['menus']])
    if path == 'app/Rwhc!list.action':
        keys = ('id', 'task_num', 'income', 'task_info', 'accept_date', 'lv1name', 'show_deadline')
        return J([{k: c[k] for k in keys} for c in mine if 'check' not in c][pg * 10:pg * 10 + 10])
    if path == 'app/Rwhc!view.action':
        if not case:
            return page('案件不存在')
        rows = [(k, case[k]) for k in ('task_num', 'income', 'task_info', 'accept_date', 'lv1name', 'show_deadline')]
        rows.append(('state', check_state(case)))
        return page('案件详情', ('案件 ' + case['id'], ('字段', '值'), rows))
    if path == 'app/Rwhc!check.action':
        if not case or 'check' in case:
            return J({'result': 'false', 'msg': '案件不存在或已核查'})
        if p.get('type') not in ('1', '2'):
            return J({'result': 'false', 'msg': '核查结果无效'})
        if not p.get('ctx', '').strip():
            return J({'result': 'false', 'msg': '核查意见不能为空'})
        case['check'] = {'type': p['type'], 'ctx': p['ctx'], 'date': now(),
                         'files': ['upload/' + n for _, n in save(files)]}
        return J({'result': 'true'})
    if path == 'app/UInfo.action':
        return J({'staff_id': u['staff_id'], 'login_name': login, 'dept': u['dept'],
                  'state': u['state'], 'log_cnt': u['log_cnt'],
                  'log_date': {'time': millis(u.get('prev_date', u['log_date']))}})
    if path == 'app/UInfo!chgpsd.action':
        if p.get('oldPsd') != u['password']:
            return J({'result': 'false', 'msg': '原密码错误'})
        if not p.get('newPsd'):
            return J({'result': 'false', 'msg': '新密码不能为空'})
        u['password'] = p['newPsd']
        return J({'result': 'true'})
    if path == 'app/ReportList.action':
        return J([{'name': n, 'purl': f'{base}page/tj?kind={i}&token={tok}'}
                  for i, n in enumerate(('案卷统计', '案卷分析', '案卷趋势', '道路趋势'), 1)])
    if path == 'app/AppearList.action':
        rows = [{k: r[k] for k in ('id', 'ctx', 'state', 'taskDate')} for r in reps[pg * 10:pg * 10 + 10]]
        return J({'hasNext': len(reps) > pg * 10 + 10, 'rows': rows})
    if path == 'app/AppearList!addTask.action':
        if not p.get('ctx', '').strip():
            return J({'result': 'false', 'msg': '内容不能为空'})
        saved = save(files)
        r = {'id': str(ST['next']), 'user': login, 'state': '1', 'taskDate': p.get('taskDate') or now(),
             'address': p.get('address', ''), 'posX': p.get('posX', ''), 'posY': p.get('posY', ''),
             'zoom': p.get('zoom', ''), 'ctx': p['ctx'],
             'pics': ['upload/' + n for f, n in saved if not f.startswith('movie')],
             'movies': ['upload/' + n for f, n in saved if f.startswith('movie')]}
        ST['next'] += 1
        ST['reports'].append(r)
        return J({'result': 'true', 'id': r['id']})
    if path == 'app/AppearList!getTask.action':
        if not rep:
            return J({'result': 'false', 'msg': '问题不存在'})
        d = {k: rep[k] for k in ('state', 'taskDate', 'address', 'ctx', 'posX', 'posY', 'zoom')}
        d['pics'] = [{'picname': x} for x in rep.get('pics', [])]
        d['movies'] = [{'moviename': x} for x in rep.get('movies', [])]
        return J(d)
    if path == 'app/AppearList!delTask.action':
        if not rep or rep['state'] == '2':
            return T('0')
        ST['reports'].remove(rep)
        return T('1')
    if path == 'page/ajcx':
        return page('案件查询',
                    ('核查案件', ('编号', '类别', '内容', '受理时间', '状态'),
                     [(c['task_num'], c['lv1name'], c['task_info'], c['accept_date'], check_state(c)) for c in mine]),
                    ('上报问题', ('编号', '时间', '地址', '内容', '状态'),
                     [(r['id'], r['taskDate'], r['address'], r['ctx'], STATES.get(r['state'], r['state'])) for r in reps]))
    if path == 'page/tj':
        allr, kind = ST['reports'], p.get('kind')
        if kind == '1':
            return page('案卷统计', ('上报问题按状态', ('状态', '数量'),
                                  counts(STATES.get(r['state'], r['state']) for r in allr) + [('合计', len(allr))]),
                        ('核查案件', ('状态', '数量'), counts(check_state(c) for c in ST['cases'])))
        if kind == '2':
            return page('案卷分析', ('核查案件按类别', ('类别', '数量'), counts(c['lv1name'] for c in ST['cases'])))
        if kind == '3':
            return page('案卷趋势', ('每日上报数', ('日期', '数量'), counts(r['taskDate'][:10] for r in allr)))
        if kind == '4':
            return page('道路趋势', ('按地址上报数', ('地址', '数量'), counts(r['address'] for r in allr)))
        return page('报表不存在')
    return None


def check_state(c):
    return '待核查' if 'check' not in c else '核查通过' if c['check']['type'] == '1' else '核查不通过'


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 120
    tunnel = ''
    what = ''

    def do_CONNECT(self):
        self.tunnel = self.path.rsplit(':', 1)[0].lower()
        sys.stderr.write(f'CONNECT {self.path}\n')
        self.wfile.write(b'HTTP/1.1 200 Connection established\r\n\r\n')
        self.wfile.flush()
        try:
            s = CFG['ssl'].wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            sys.stderr.write(f'  TLS with {self.tunnel} failed: {e}\n')
            self.close_connection = True
            return
        self.connection = self.request = s
        self.rfile, self.wfile = s.makefile('rb'), s.makefile('wb')
        self.close_connection = False

    def do_GET(self):
        u = urlsplit(self.path)
        hosthdr = self.headers.get('Host') or ''
        host = (u.hostname if u.scheme else None) or hosthdr.rsplit(':', 1)[0].lower() or self.tunnel
        self.what = host + u.path
        body = self.body()
        try:
            p, files = form(self.headers.get('Content-Type', ''), u.query, body)
            if host == 'apis.baidu.com':
                r = weather(u.path, p)
            elif host.endswith(('amap.com', 'autonavi.com')):
                r = amap(host, u.path, p)
            elif u.path.startswith('/szcg/'):
                with LOCK:
                    r = city(u.path[6:], p, files, hosthdr or f"127.0.0.1:{CFG['port']}")
            else:
                r = None
        except Exception:
            traceback.print_exc()
            r = (500, b'', None)
        self.reply(*(r or (404, b'', None)))

    do_POST = do_GET

    def body(self):
        n = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(n) if n > 0 else b''

    def reply(self, code, data, ctype):
        self.send_response(code)
        if ctype:
            self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle(self):
        try:
            super().handle()
        except ConnectionError:
            pass  # the client dropped a kept-alive connection

    def log_request(self, code='-', size='-'):
        sys.stderr.write(f'{self.command} {self.what} -> {code}\n')


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(f'failed: {" ".join(cmd)}\n{r.stdout}{r.stderr}')


def setup_tls(d):
    cert, key, jks = (os.path.join(d, n) for n in ('cert.pem', 'key.pem', 'truststore.jks'))
    fresh = os.path.exists(cert) and subprocess.run(
        ['openssl', 'x509', '-checkend', '86400', '-noout', '-in', cert], capture_output=True).returncode == 0
    if not fresh:  # missing or (nearly) expired: make a new one and a new truststore
        run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-subj', '/CN=stub',
             '-addext', 'subjectAltName=' + ','.join('DNS:' + s for s in SANS), '-keyout', key, '-out', cert])
        if os.path.exists(jks):
            os.remove(jks)
    if not os.path.exists(jks):
        run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', cert, '-keystore', jks,
             '-storepass', 'changeit', '-storetype', 'JKS'])
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    return ctx


def main():
    a = argparse.ArgumentParser(description='stand-in city server and outside-API proxy')
    a.add_argument('--port', type=int, default=18081)
    a.add_argument('--dir', default='.stub')
    a = a.parse_args()
    CFG['dir'], CFG['port'] = os.path.abspath(a.dir), a.port
    os.makedirs(os.path.join(CFG['dir'], 'upload'), exist_ok=True)
    CFG['ssl'] = setup_tls(CFG['dir'])
    reset()
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print(f'stub server on http://127.0.0.1:{a.port}/szcg/', flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
# Stand-in for an OpenAI-style model server, used to try the app's AI tune mode
# (AiClient / AiTuner) on this machine. It is NOT a model: each answer is worked out
# by plain rules from the conversation it receives (list_files -> read_file of the
# entry page -> one edit -> summary of what the tools replied).
# Run: python3 stubs/ai_server.py --port 8091   (base URL http://127.0.0.1:8091/v1)
import argparse
import json
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

META = '<meta name="generator" content="webcloner-ai-stub">'
INTEGRITY = re.compile(r'\s+integrity\s*=\s*("[^"]*"|\'[^\']*\')', re.I)
TRUNCATED = '...[文件过大'


def tool_results(messages):
    """[(name, args, output)] for every tool reply, in order, matched to its call by id."""
    calls, out = {}, []
    for m in messages:
        for tc in m.get('tool_calls') or []:
            fn = tc.get('function') or {}
            try:
                args = json.loads(fn.get('arguments') or '{}')
            except ValueError:
                args = {}
            calls[tc.get('id')] = (fn.get('name'), args)
        if m.get('role') == 'tool' and m.get('tool_call_id') in calls:
            name, args = calls[m['tool_call_id']]
            out.append((name, args, m.get('content') or ''))
    return out


def list_entries(listing):
    return re.findall(r'^- (.+?) \(\d+ bytes', listing, re.M)


def entry_page(paths):
    html = [p for p in paths if p.lower().endswith(('.html', '.htm'))]
    if 'index.html' in html:
        return 'index.html'
    idx = sorted((p for p in html if p.lower().endswith('/index.html')), key=len)
    return idx[0] if idx else (html[0] if html else None)


def plan_edit(path, text):
    """One edit derived from the page text: drop integrity attributes, else tag <head>."""
    found = INTEGRITY.findall(text)
    if found and TRUNCATED not in text:
        return ('write_file', {'path': path, 'content': INTEGRITY.sub('', text)},
                '去掉 %d 个 integrity 属性' % len(found))
    head = re.search(r'<head\b[^>]*>', text, re.I)
    if head and 'webcloner-ai-stub' not in text:
        return ('replace_in_file', {'path': path, 'old_text': head.group(0),
                                    'new_text': head.group(0) + '\n' + META},
                '在 %s 后加入 generator meta' % head.group(0))
    return None


def decide(messages):
    """Returns ('tool', name, args) or ('text', summary)."""
    res = tool_results(messages)
    lists = [r for r in res if r[0] == 'list_files']
    reads = [r for r in res if r[0] == 'read_file']
    edits = [r for r in res if r[0] in ('write_file', 'replace_in_file')]
    if not res:
        return ('tool', 'list_files', {})
    count = len(list_entries(lists[-1][2])) if lists else 0
    parts = ['文件清单共 %d 个文件' % count] if lists else []
    if reads:
        parts.append('读取了 %s（%d 字符）' % (reads[-1][1].get('path', ''), len(reads[-1][2])))
    if edits:
        name, args, reply = edits[-1]
        parts.append('用 %s 修改了 %s，工具返回：%s' % (name, args.get('path', ''), reply.strip()))
        return ('text', '（AI 服务替身）' + '；'.join(parts) + '。')
    if reads:
        path, text = reads[-1][1].get('path', ''), reads[-1][2]
        edit = None if text.startswith('错误') else plan_edit(path, text)
        if edit:
            return ('tool', edit[0], edit[1])
        parts.append('读取结果：%s' % text[:80].strip() if text.startswith('错误') else '无需修改')
        return ('text', '（AI 服务替身）' + '；'.join(parts) + '。')
    page = entry_page(list_entries(lists[-1][2])) if lists else None
    if page:
        return ('tool', 'read_file', {'path': page})
    parts.append('未找到 HTML 页面，未做修改')
    return ('text', '（AI 服务替身）' + '；'.join(parts) + '。')


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_err(self, code, msg):
        self.send_json(code, {'error': {'message': msg, 'type': 'invalid_request_error'}})

    def do_GET(self):
        self.send_err(404, 'not found')

    def do_POST(self):
        if not self.path.split('?')[0].endswith('/chat/completions'):
            return self.send_err(404, 'not found')
        auth = self.headers.get('Authorization', '')
        if not auth.startswith('Bearer ') or not auth[7:].strip():
            return self.send_err(401, 'missing bearer token')
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
            messages = body['messages']
        except (ValueError, KeyError, TypeError):
            return self.send_err(400, 'body must be JSON with messages')
        offered = {(t.get('function') or {}).get('name') for t in body.get('tools') or []}
        step = decide(messages)
        if step[0] == 'tool' and step[1] not in offered:
            step = ('text', '（AI 服务替身）请求未提供工具 %s，无法继续。' % step[1])
        n = len(messages)
        if step[0] == 'tool':
            msg = {'role': 'assistant', 'content': None, 'tool_calls': [{
                'id': 'call_%d_%s' % (n, step[1]), 'type': 'function',
                'function': {'name': step[1], 'arguments': json.dumps(step[2], ensure_ascii=False)}}]}
            finish = 'tool_calls'
        else:
            msg, finish = {'role': 'assistant', 'content': step[1]}, 'stop'
        self.send_json(200, {'id': 'chatcmpl-stub-%d' % n, 'object': 'chat.completion',
                             'created': int(time.time()), 'model': body.get('model', ''),
                             'choices': [{'index': 0, 'message': msg, 'finish_reason': finish}]})


if __name__ == '__main__':
    ap = argparse.ArgumentParser(description='OpenAI-style chat stand-in for AI tune mode')
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--port', type=int, default=8091)
    a = ap.parse_args()
    print('AI stand-in listening on http://%s:%d/v1' % (a.host, a.port), flush=True)
    ThreadingHTTPServer((a.host, a.port), Handler).serve_forever()

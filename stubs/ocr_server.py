"""Small local replacement for the OCR service that MadeRecognitionService calls.

It accepts POST /api/file (header API_KEY, multipart part "UploadedFile"),
runs Debian's tesseract (por by default) on the uploaded picture and answers
the ImageText JSON (text + pages/blocks/paragraphs/words/symbols).
Real OCR, no canned answers. Standard library only (Python 3.11+).
"""
import argparse
import email.parser
import email.policy
import json
import os
import subprocess
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LANG = "por"


def ocr_tsv(data):
    fd, path = tempfile.mkstemp(suffix=".jpeg")
    try:
        with os.fdopen(fd, "wb") as f:
            f.write(data)
        res = subprocess.run(["tesseract", path, "stdout", "-l", LANG, "tsv"],
                             capture_output=True, timeout=60)
        if res.returncode != 0:
            raise RuntimeError(res.stderr.decode("utf-8", "replace"))
        return res.stdout.decode("utf-8", "replace")
    finally:
        os.unlink(path)


def build_answer(tsv):
    pages, lines = {}, {}
    for row in tsv.splitlines()[1:]:
        cols = row.split("\t")
        if len(cols) < 11:
            continue
        level, page, block, par, line = (int(c) for c in cols[:5])
        left, top, width, height = (int(c) for c in cols[6:10])
        text = cols[11].strip() if len(cols) > 11 else ""
        blocks = pages.setdefault(page, {})
        if level == 2:
            box = {"vertices": [{"x": left, "y": top}, {"x": left + width, "y": top},
                                {"x": left + width, "y": top + height},
                                {"x": left, "y": top + height}]}
            blocks.setdefault(block, {"boundingBox": box, "paragraphs": {}})
        elif level == 5 and text:
            b = blocks.setdefault(block, {"boundingBox": {"vertices": []}, "paragraphs": {}})
            b["paragraphs"].setdefault(par, []).append(
                {"symbols": [{"text": ch} for ch in text]})
            lines.setdefault((page, block, par, line), []).append(text)
    out_pages = []
    for page in sorted(pages):
        out_blocks = []
        for block in sorted(pages[page]):
            b = pages[page][block]
            paras = [{"words": b["paragraphs"][p]} for p in sorted(b["paragraphs"])]
            if paras:
                out_blocks.append({"boundingBox": b["boundingBox"], "paragraphs": paras})
        out_pages.append({"blocks": out_blocks})
    text = "\n".join(" ".join(words) for words in lines.values())
    return {"text": text, "pages": out_pages}


def find_upload(content_type, body):
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
    if not msg.is_multipart():
        return None
    for part in msg.iter_parts():
        if part.get_param("name", header="content-disposition") == "UploadedFile":
            return part.get_payload(decode=True)
    return None


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length > 0 else b""
        if self.path.split("?")[0] != "/api/file":
            return self.reply(404, {"error": "not found"})
        if not (self.headers.get("API_KEY") or "").strip():
            return self.reply(401, {"error": "missing API_KEY"})
        try:
            data = find_upload(self.headers.get("Content-Type", ""), body)
        except Exception:
            data = None
        if not data:
            return self.reply(400, {"error": "missing UploadedFile"})
        try:
            answer = build_answer(ocr_tsv(data))
        except Exception as e:
            return self.reply(500, {"error": "tesseract failed: %s" % e})
        self.reply(200, answer)


def main():
    global LANG
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--lang", default="por")
    args = ap.parse_args()
    LANG = args.lang
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("ocr_server listening on http://%s:%d/" % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

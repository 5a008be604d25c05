#!/usr/bin/env python3
"""A small local stand-in for the document-analysis backend used by DocumentDbApi.

Sign-in, AI document analysis and face search are NOT rebuilt here: accounts
come from the command line, and the analysis answer is read from the upload
itself (file name, size and JPEG width/height).

Usage: python3 stubs/document_server.py --port N --account LOGIN:KEY [--profile ID ...]
"""
import argparse
import email.parser
import email.policy
import json
import re
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DOCUMENT_NAMES = {
    -1: "NOT_FOUNDED", 1: "DRIVER_LICENSE_TYPE", 2: "ELETROPAULO_TYPE",
    3: "WATER_BILL_TYPE", 4: "NET_BILL_TYPE", 5: "VIVO_TV_BILL_TYPE",
    6: "PASSPORT_TYPE", 7: "RG_TYPE", 8: "VIVO_TELEFONE_BILL_TYPE",
    9: "CONTRATO_SOCIAL_TYPE",
}
SOF_MARKERS = {0xC0, 0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF}

ACCOUNTS = set()   # (login, key) pairs
PROFILES = set()   # known group identifiers
TOKENS = set()     # tokens handed out by authorize


def jpeg_size(data):
    """Return (width, height) from the first SOFn marker, or None."""
    if data[:2] != b"\xff\xd8":
        return None
    i = 2
    while i + 4 <= len(data):
        if data[i] != 0xFF:
            return None
        marker = data[i + 1]
        if marker == 0xFF:           # fill byte
            i += 1
            continue
        if marker == 0x01 or 0xD0 <= marker <= 0xD9:   # markers without length
            i += 2
            continue
        length = int.from_bytes(data[i + 2:i + 4], "big")
        if marker in SOF_MARKERS and i + 9 <= len(data):
            height = int.from_bytes(data[i + 5:i + 7], "big")
            width = int.from_bytes(data[i + 7:i + 9], "big")
            return width, height
        i += 2 + length
    return None


def parse_multipart(content_type, body):
    """Return {name: (filename, bytes)} for each form-data part."""
    raw = b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(raw)
    parts = {}
    if not msg.is_multipart():
        return parts
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        if name:
            parts[name] = (part.get_filename(), part.get_payload(decode=True) or b"")
    return parts


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("Bearer ") and auth[len("Bearer "):].strip() in TOKENS

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?", 1)[0]
        if path == "/api/account/authorize":
            return self.authorize(body)
        match = re.fullmatch(r"/api/document/analysis/(-?\d+)", path)
        if match:
            return self.analysis(int(match.group(1)), body)
        match = re.fullmatch(r"/api/recognition/search/([^/]+)", path)
        if match:
            if not self.authorized():
                return self.send_json(401, {"error": "unauthorized"})
            if match.group(1) in PROFILES:
                return self.send_json(200, {})
            return self.send_json(404, {"error": "profile not found"})
        self.send_json(404, {"error": "not found"})

    def authorize(self, body):
        try:
            data = json.loads(body or b"{}")
            pair = (data.get("apiLogin"), data.get("apiKey"))
        except (ValueError, AttributeError):
            pair = None
        if pair not in ACCOUNTS:
            return self.send_json(401, {"error": "invalid login or key"})
        token = secrets.token_hex(16)
        TOKENS.add(token)
        self.send_json(200, {"token": token})

    def analysis(self, document_type, body):
        if not self.authorized():
            return self.send_json(401, {"error": "unauthorized"})
        parts = parse_multipart(self.headers.get("Content-Type", ""), body)
        filename, data = parts.get("UploadedFile", (None, b""))
        size = jpeg_size(data)
        if size is None:
            return self.send_json(400, {"error": "UploadedFile must be a JPEG image"})
        self.send_json(200, {
            "documentType": document_type,
            "documentName": DOCUMENT_NAMES.get(document_type, "NOT_FOUNDED"),
            "itens": {"fileName": filename or "", "size": str(len(data)),
                      "width": str(size[0]), "height": str(size[1])},
        })


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--account", action="append", default=[], help="LOGIN:KEY")
    parser.add_argument("--profile", action="append", default=[], help="group identifier")
    args = parser.parse_args()
    for account in args.account:
        login, sep, key = account.partition(":")
        if not sep:
            parser.error("--account must be LOGIN:KEY")
        ACCOUNTS.add((login, key))
    PROFILES.update(args.profile)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"document_server listening on http://{args.host}:{args.port}/api/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

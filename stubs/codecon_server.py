#!/usr/bin/env python3
"""Stand-in for the CodeCon server, which can't be had: pairs two phones by a generated code and
relays their chat. python3 stubs/codecon_server.py [port]; it listens on 127.0.0.1, port 9009 by
default. A frame is a 4-byte little-endian length, then UTF-8 JSON {"event": E, "data": D}."""
import json
import random
import socketserver
import struct
import sys
import threading

lock = threading.Lock()
waiting = {}  # code -> the client that generated it
chats = {}  # client -> the list of clients in its chat


class Client(socketserver.StreamRequestHandler):
    def send(self, event, data):
        body = json.dumps({"event": event, "data": data}, ensure_ascii=False).encode()
        try:
            with self.write:
                self.wfile.write(struct.pack("<i", len(body)) + body)
        except OSError:
            pass

    def handle(self):
        self.write = threading.Lock()
        try:
            while True:
                head = self.rfile.read(4)
                if len(head) < 4:
                    break
                frame = json.loads(self.rfile.read(struct.unpack("<i", head)[0]))
                with lock:
                    self.on(frame["event"], frame.get("data"))
        finally:
            with lock:
                for code in [code for code, client in waiting.items() if client is self]:
                    del waiting[code]
                chat = chats.pop(self, [])
                if self in chat:
                    chat.remove(self)

    def on(self, event, data):
        if event == "codecon/generate":
            code = str(random.randint(100000, 999999))
            while code in waiting:
                code = str(random.randint(100000, 999999))
            waiting[code] = self
            self.send("codecon/generate", code)
        elif event == "codecon/login":
            generator = waiting.pop(data, None)
            if generator is None:
                self.send("codecon/login/failed", "Invalid code")
                return
            chat = [generator, self]
            for client in chat:
                chats[client] = chat
                client.send("codecon/login/success", data)
        elif event == "codecon/message":
            for client in chats.get(self, [self]):
                client.send("codecon/message/send" if client is self else "codecon/message/receiver", data)
        elif event == "codecon/logout":
            for client in chats.get(self, [self]):
                chats.pop(client, None)
                client.send("codecon/logout", data)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    Server(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 9009), Client).serve_forever()

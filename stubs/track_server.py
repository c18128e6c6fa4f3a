#!/usr/bin/env python3
"""Stand-in for the server that aasongs' tracks come from (not the real one).

It writes four small WAV files, one short sine tone each (dawn, noon, dusk, night, the names of
res/values/arrays.xml), into a temporary folder and serves them with python3's http.server on
localhost at the port of the app's track URLs (8765, or the first argument).
"""
import functools
import http.server
import math
import struct
import sys
import tempfile
import wave
from pathlib import Path

TONES = {"dawn": 262, "noon": 330, "dusk": 392, "night": 523}
RATE = 8000


def write_tracks(folder):
    for name, frequency in TONES.items():
        with wave.open(str(folder / (name + ".wav")), "wb") as track:
            track.setnchannels(1)
            track.setsampwidth(2)
            track.setframerate(RATE)
            track.writeframes(b"".join(
                struct.pack("<h", int(8000 * math.sin(2 * math.pi * frequency * i / RATE)))
                for i in range(RATE)))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    folder = Path(tempfile.mkdtemp(prefix="aasongs-tracks-"))
    write_tracks(folder)
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=str(folder))
    with http.server.ThreadingHTTPServer(("localhost", port), handler) as server:
        print("serving", ", ".join(sorted(p.name for p in folder.iterdir())), "on port", port, flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()

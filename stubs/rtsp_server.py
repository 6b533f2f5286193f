#!/usr/bin/python3
"""Launcher for the real GStreamer RTSP server (gst-rtsp-server), used as the RTSP peer of
RtspClient: serves clip.h264 (beside this script) in a loop at rtsp://127.0.0.1:8554/test, RTP
over the RTSP connection only, bound to 127.0.0.1. With a user and a password, Basic
authorisation is required.

Usage: /usr/bin/python3 stubs/rtsp_server.py [user password]
Debian packages: python3-gi, gir1.2-gst-rtsp-server-1.0, gstreamer1.0-plugins-good (rtph264pay),
gstreamer1.0-plugins-bad (h264parse).
"""
import os
import sys

try:
    import gi
except ImportError:  # a python3 first on PATH (e.g. pyenv) without Debian's gi
    os.execv("/usr/bin/python3", ["/usr/bin/python3"] + sys.argv)

gi.require_version("Gst", "1.0")
gi.require_version("GstRtsp", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtsp, GstRtspServer  # noqa: E402

FPS = 15
Gst.init(None)
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "clip.h264"), "rb") as f:
    clip = f.read()
# One access unit from each access unit delimiter (NAL type 9) to the next.
starts = [i - 1 if i > 0 and clip[i - 1] == 0 else i for i in range(len(clip)) if clip.startswith(b"\0\0\1\x09", i)]
units = [clip[a:b] for a, b in zip(starts, starts[1:] + [len(clip)])]


def on_configure(factory, media):
    # A raw H.264 file has no timestamps: give each access unit its own, growing across the loops.
    count = [0]

    def need_data(src, length):
        buffer = Gst.Buffer.new_wrapped(units[count[0] % len(units)])
        buffer.pts = buffer.dts = count[0] * Gst.SECOND // FPS
        buffer.duration = Gst.SECOND // FPS
        count[0] += 1
        src.emit("push-buffer", buffer)

    media.get_element().get_by_name("src").connect("need-data", need_data)


factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch("( appsrc name=src format=time caps=video/x-h264,stream-format=byte-stream,alignment=au,"
                   "framerate=%d/1 ! h264parse ! rtph264pay name=pay0 pt=96 config-interval=1 )" % FPS)
factory.set_shared(True)
factory.set_protocols(GstRtsp.RTSPLowerTrans.TCP)
factory.connect("media-configure", on_configure)

server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service("8554")
if len(sys.argv) >= 3:
    auth = GstRtspServer.RTSPAuth()
    token = GstRtspServer.RTSPToken()
    token.set_string(GstRtspServer.RTSP_TOKEN_MEDIA_FACTORY_ROLE, "user")
    auth.add_basic(GstRtspServer.RTSPAuth.make_basic(sys.argv[1], sys.argv[2]), token)
    server.set_auth(auth)
    factory.add_role_from_structure(Gst.Structure.from_string(
        "user, media.factory.access=(boolean)true, media.factory.construct=(boolean)true")[0])
server.get_mount_points().add_factory("/test", factory)
if server.attach(None) == 0:
    sys.exit("cannot listen on 127.0.0.1:8554")
print("serving rtsp://127.0.0.1:8554/test", flush=True)
GLib.MainLoop().run()

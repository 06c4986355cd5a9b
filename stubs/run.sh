#!/usr/bin/env bash
# Stand-ins for a machine with no sound card and no display, then runs the command given.
# The sound card: a PulseAudio server from Debian's packages, reached by Java Sound through
# ALSA's pulse plugin as the `default` device. Its null sink `speaker` stands for the
# loudspeakers; the sink's monitor, `speaker.monitor`, is the default source and stands for the
# microphone, so what is played into the sink is what Record captures.
# The display: Xvfb on :99, where DISPLAY is not set.
# Installs the packages where they are missing and starts what does not run yet.
set -e
need=""
dpkg -s pulseaudio pulseaudio-utils libasound2-plugins >/dev/null 2>&1 \
  || need="pulseaudio pulseaudio-utils libasound2-plugins"
[ -n "${DISPLAY:-}" ] || command -v Xvfb >/dev/null || need="$need xvfb"
if [ -n "$need" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends $need
fi
if ! pactl info >/dev/null 2>&1; then
  pulseaudio --daemonize=yes --exit-idle-time=-1 -n --load=module-native-protocol-unix \
    --load="module-null-sink sink_name=speaker"
  for i in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
fi
pactl set-default-sink speaker
pactl set-default-source speaker.monitor
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:99
  if [ ! -e /tmp/.X11-unix/X99 ]; then
    Xvfb :99 -screen 0 1024x768x24 >/dev/null 2>&1 &
    for i in $(seq 50); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.1; done
  fi
fi
exec "$@"

#!/usr/bin/env python3
# Stand-in for the outside phrase decoder that SMT's MiraLatticeStep runs through CanoeCaller
# (its weightCmd and decodeCmd). It is not a translation system: it keeps the weights it is given
# and, for each source sentence, writes a lattice over that sentence's own words, so that the
# training loop can run on this machine.
#
#   decoder.py weights WEIGHTFILE          stdin: one "x <weight>" line a feature; kept in WEIGHTFILE
#   decoder.py decode WEIGHTFILE LATTICE   stdin: one source sentence; writes a Carmel lattice to LATTICE
#
# The lattice has a node between each pair of words. Each one- and two-word source span gives an
# edge with the words as they stand, and each two-word span a second edge with the words swapped.
# An edge's feature vector has as many values as WEIGHTFILE has weights: the number of target
# words, then 1 (the phrase count), then values in [-1, 1] computed from the phrase's words; its
# probability is exp(weights . features).
import math
import sys
import zlib


def read_weights(path):
    try:
        with open(path) as f:
            return [float(line.split()[1]) for line in f if line.strip()]
    except FileNotFoundError:
        return []


def features(words, n):
    vals = [float(len(words)), 1.0]
    for k in range(2, n):
        h = zlib.crc32(("%d %s" % (k, " ".join(words))).encode("utf-8"))
        vals.append(round((h % 2001) / 1000.0 - 1.0, 3))
    return vals[:n]


def decode(weight_file, lattice_file):
    weights = read_weights(weight_file)
    src = sys.stdin.readline().split()
    lines = [str(len(src))]
    for left in range(len(src)):
        for size in (1, 2):
            right = left + size - 1
            if right >= len(src):
                continue
            phrase = src[left:right + 1]
            for tgt in ([phrase, phrase[::-1]] if size == 2 else [phrase]):
                v = features(tgt, len(weights))
                score = math.exp(max(-30.0, min(30.0, sum(w * x for w, x in zip(weights, v)))))
                comment = '\\"%s\\" a=[0;%d-%d] v=[%s]' % (
                    " ".join(tgt), left, right, ";".join("%g" % x for x in v))
                lines.append('(%d (%d "%s" %.8g))' % (left, right + 1, comment, score))
    with open(lattice_file, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main(args):
    if len(args) == 2 and args[0] == "weights":
        with open(args[1], "w") as f:
            for line in sys.stdin:
                if line.strip():
                    f.write(line)
    elif len(args) == 3 and args[0] == "decode":
        decode(args[1], args[2])
    else:
        sys.exit("usage: decoder.py weights FILE | decode FILE LATTICE")


if __name__ == "__main__":
    main(sys.argv[1:])

#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources.

A pack is one byte of entry count, that many big-endian int offsets (relative to the
end of the header), then the entries: the first ones PNG images, the rest data read
as streams (see ImageBank, GameCanvas.init/loadResources, BattleScreen.readText).
Art and sound are blank placeholders; tables, maps, scripts and texts are plain data.
Run from the project root:  python3 tools/makepacks.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgb):
    def chunk(kind, data):
        c = kind + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def colour(i):
    return ((i * 67) % 200 + 40, (i * 131) % 200 + 40, (i * 29) % 200 + 40)


def pack(name, entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    assert len(entries) < 256
    data = bytes([len(entries)]) + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(entries)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def b(*values):
    return bytes(v & 0xff for v in values)


def string_table(strings):
    offsets, pos = [], 0
    for s in strings:
        offsets.append(pos)
        pos += len(s)
    offsets.append(pos)
    text = ''.join(strings).encode('utf-8')
    return (struct.pack('>H', len(strings)) + b''.join(struct.pack('>h', o) for o in offsets)
            + struct.pack('>i', len(text)) + text)


# ---------------------------------------------------------------- texts (pack t)
SPEAKERS = ('阿星', '刘备', '曹操', '关羽', '张飞', '书生', '山贼', '大汉', '小兵', '女孩', '女子', '老人',
            '老农', '药郎', '路人甲', '路人乙', '貂禅', '道士', '公孙瓒', '高手', '老板', '观众', '公告',
            '黄巾贼首', '黄巾贼', '董卓', '孙坚', '袁绍', '提示', '主持人', '华雄', '吕布', '卫兵', '书童',
            '商人', '粉丝', '路牌', '道长', '道童', '？？？')
S = {n: i for i, n in enumerate(SPEAKERS)}
TEXTS = {
    0: [('阿星', '这是哪里？我怎么一觉醒来就到了三国？'), ('刘备', '小兄弟，你醒了。我是刘备，这里是涿郡。'),
        ('阿星', '刘备？！那我以后就跟着你混了。')],
    1: [('提示', '第一章　涿郡相遇')],
    2: [('提示', '公元一八四年'), ('提示', '黄巾之乱爆发')],
    3: [('提示', '按1379键行走，左软键打开菜单')],
    4: [('老人', '西边的箱子里有件宝贝，先去拿来吧。')],
    5: [('老人', '好孩子，去东南的路口吧，外面不太平。'), ('刘备', '我跟你一起走！')],
    6: [('提示', '刘备加入了队伍')],
    7: [('提示', '第二章　黄巾之乱')],
    8: [('药郎', '我是药郎，能帮你复活同伴、兑换草药，还能陪你练习。')],
    9: [('黄巾贼', '此山是我开，此树是我栽！'), ('阿星', '又是黄巾贼！')],
    10: [('提示', '打败了黄巾贼')],
    11: [('高手', '我来教你战斗的方法。')],
    12: [('刘备', '小心！我来帮你！')],
    13: [('提示', '选中敌人后按5键攻击，连击珠走到连击槽中间时再按5键连击。')],
    14: [('提示', '学会了战斗')],
    15: [('刘备', '天下终于太平了。'), ('阿星', '是时候回家了。')],
    16: [('提示', '来到了新的地方')],
    17: [('药郎', '来看看你带的东西吧。')],
    125: [('提示', '左右键切换英雄，上下键选择装备栏')],
    126: [('提示', '左右键挑选装备，按5键装备')],
    133: [('高手', '连击：连击珠走到连击槽中间时按5键，可以多打几下。')],
    134: [('高手', '熟练度：装备用得越久越厉害，每场胜利熟练加一。')],
    135: [('高手', '恢复率：战斗中按人物编号键用草药加血，恢复率越高加得越多。')],
}


def text_pack():
    n = 136
    index, pairs, blob = b'', b'', b''
    line_total = 0
    for i in range(n):
        lines = TEXTS.get(i, [('？？？', '……')])
        body = ''.join(t for _, t in lines).encode('utf-8')
        index += struct.pack('>hbHH', line_total, len(lines), len(blob), len(body))
        for speaker, t in lines:
            pairs += b(len(t), S[speaker])
        line_total += len(lines)
        blob += body
    with open(os.path.join(OUT, 't'), 'wb') as f:
        f.write(bytes([n]) + struct.pack('>H', line_total) + index + pairs + blob)


# ---------------------------------------------------------------- maps (pack m)
W = H = 22
FLOOR, WALL, UNDER = 1, 21, 97


def make_map(objects, patches=()):
    tiles = [[FLOOR + ((x + y) % 3) for x in range(W)] for y in range(H)]
    for i in range(W):
        tiles[0][i] = tiles[H - 1][i] = tiles[i][0] = tiles[i][W - 1] = WALL
    for x, y, t in patches:
        tiles[y][x] = t
    objects = sorted(objects, key=lambda o: (o[1], o[0]))
    visible = [0] * 80
    for x, y, t in objects:
        tiles[y][x] = UNDER
        visible[t] = 1
    data = b(W, H) + bytes(v for row in tiles for v in row) + bytes(visible)
    data += struct.pack('>i', len(objects)) + b''.join(b(x, y, t, 0) for x, y, t in objects)
    return data


MAPS = [
    make_map([(3, 3, 0), (12, 4, 1), (16, 9, 2), (9, 17, 0), (18, 18, 1)], [(11, 11, WALL), (12, 11, WALL)]),
    make_map([(6, 3, 2), (15, 5, 0), (3, 14, 1), (10, 18, 2)]),
]
ENCOUNTERS = [(0, 0), (0, 2)]          # enemy kinds lo..hi (0 = kind 3); hi 0: no encounters

# events: name -> (level, x, y, kind, sprite index, script)
EVENTS = {
    'oldman': (0, 10, 8, 1, 11, 1),
    'doctor': (0, 6, 12, 1, 13, 3),
    'exit': (0, 14, 14, 2, 0, 2),
    'chest': (0, 4, 16, 5, 0, 4),
    'bandits': (1, 8, 6, 2, 0, 6),
    'worldmap': (1, 12, 10, 5, 0, 7),
    'teacher': (1, 5, 12, 1, 6, 8),
    'ending': (1, 16, 16, 2, 0, 9),
}
ORDER = sorted(EVENTS, key=lambda k: (EVENTS[k][0], EVENTS[k][2], EVENTS[k][1]))
E = {name: i for i, name in enumerate(ORDER)}


def event_table():
    rows = [EVENTS[k] for k in ORDER]
    return bytes([len(rows)]) + b''.join(bytes(c & 0xff for c in col) for col in zip(*rows))


# ---------------------------------------------------------------- scripts
def place(level, x, y, title=16):
    return [(15, level, x, y), (3, level), (6, 0, x, y), (43, title)]


SCRIPTS = {
    0: [(4,), (6, 0, 5, 5), (43, 1), (17, 1, 8, 5), (48, 0, 8, 5), (1, 0), (0, 0, 0, 1), (49, 2),
        (8, 12, 12), (9, 10), (7,), (10, 0, 0), (11,), (41, 3), (41, 0), (42, 0), (19, 3)],
    1: [(13, 1, 1, 1), (12, 5), (14,), (1, 4)],
    2: place(1, 3, 3, 7),
    3: [(1, 8), (44,), (1, 17), (32,), (11,), (50,)],
    4: [(27, 1, 1), (36, E['chest']), (20, 4, 15, 5), (37, 5 * W + 2, 9), (24, 1, 1), (35, 0), (30, 1)],
    5: [(1, 5), (28, 3), (18, 1), (29, 6), (36, E['oldman'])],
    6: [(1, 9), (16, 1, 0, 3), (36, E['bandits']), (29, 10)],
    7: [(41, 5), (41, 6), (40,)],
    8: [(1, 11), (45, 0, 3), (1, 12), (47, 1), (1, 13), (46,), (36, E['teacher']), (29, 14)],
    9: [(1, 15), (22,)],
    64: place(0, 5, 5), 57: place(0, 5, 5), 22: place(0, 5, 5), 71: place(0, 5, 5),
    110: place(1, 3, 3), 99: place(1, 3, 3), 100: place(1, 10, 12), 111: place(1, 3, 3),
}


def script_table():
    starts, ops = [], b''
    for i in range(112):
        starts.append(len(ops) // 4)
        for op in SCRIPTS.get(i, []):
            op = tuple(op) + (0,) * (4 - len(op))
            ops += b(*op)
    return (struct.pack('>H', len(starts)) + b''.join(struct.pack('>h', s) for s in starts)
            + struct.pack('>H', len(ops) // 4) + ops)


# ---------------------------------------------------------------- units and items
def unit_table():
    units = [[10, 3, 30, 40, 20, 0, 0, 0, 0, 10, 0, 0, 0, 0],
             [9, 4, 30, 35, 22, 0, 0, 0, 0, 12, 0, 0, 0, 0],
             [8, 5, 40, 30, 18, 0, 0, 0, 0, 8, 0, 0, 0, 0]]
    for k in range(3, 17):
        units.append([4 + k, 1 + k // 3, 0, 20 + k, 3 + k // 2, 15 + k, 0, 0, 0, 3, 2, 0, 0, 0])
    items = []
    for i in range(90):
        if i < 48:
            hero, rank = i // 16, i % 16
            row = [0, 1 << hero, 2 + rank, 0, 0, 0, 2 + rank // 4]
        elif i < 72:
            hero, rank = (i - 48) // 8, (i - 48) % 8
            row = [1, 1 << hero, 0, 2 + rank, 0, 0, 0]
        else:
            hero, rank = (i - 72) // 6, (i - 72) % 6
            row = [2, 1 << hero, 0, 0, 5 + 5 * rank, 1, 0]
        row += [0, 1 + i if i < 16 else 0, 0]    # byte 8: herb value of exchange item i
        items.append(row)
    return b(len(units), len(items)) + bytes(v & 0xff for r in units + items for v in r)


PREFIX = '木铁铜银金玉龙虎凤雷风火水冰光暗'
ITEM_NAMES = ([PREFIX[i] + '剑' for i in range(16)] + [PREFIX[i] + '枪' for i in range(16)]
              + [PREFIX[i] + '扇' for i in range(16)]
              + [PREFIX[i] + s for s in '甲铠袍' for i in range(8)]
              + [PREFIX[i] + s for s in '环珠符' for i in range(6)]
              + ['兽皮', '兽骨', '黄巾', '铁片', '羽毛', '布匹', '铜钱', '玉石', '古书', '药瓶', '酒壶', '令牌',
                 '印章', '虎符', '宝珠', '龙鳞'])
HELP = [['这是一个三国的故事。', '少年阿星来到了三国，', '跟着刘备一起闯荡天下。', '一路上结识朋友，', '打败黄巾贼，',
         '收集装备与草药，', '终于平定天下。', '战斗中用草药加血，', '用连击打出更多伤害，', '装备越用越熟练，',
         '记得常常记录游戏。', '祝你玩得开心！'],
        ['1379键：行走', '左软键：菜单', '5键：确定、攻击', '右软键：返回', '1-3键：战斗中加血'],
        ['版本 1.0', '游戏制作：阿星工作室']]


def object_types():
    return bytes([80]) + b''.join(b(32, 1, 0, 0, 24, 0) for _ in range(80))


def animations():
    frames = 36
    data = b(0, 4, 8) + bytes([12]) + bytes([3] * 12) + bytes(a * 3 for a in range(12)) + bytes([frames])
    data += bytes(f % 18 for f in range(frames)) + b(*[-4 * (f % 3) for f in range(frames)]) + bytes(frames)
    data += b(*[f % 18 if f % 3 == 2 else -1 for f in range(frames)]) + b(*[-10] * frames) + b(*[-20] * frames)
    return data


def utf(s):
    e = s.encode('utf-8')
    return struct.pack('>H', len(e)) + e


def silent_wav():
    samples = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples)


def main():
    os.makedirs(os.path.join(OUT, 'logo'), exist_ok=True)
    os.makedirs(os.path.join(OUT, 'snd'), exist_ok=True)
    empty = string_table([])
    pack('r', [bytes([len(ENCOUNTERS)]) + b''.join(b(*e) for e in ENCOUNTERS), unit_table(), event_table(),
               script_table(), animations(), empty,
               string_table(['阿星', '刘备', '张飞', '黄巾贼', '山贼', '谢谢游玩']),
               string_table(HELP[0]), string_table(HELP[1]), string_table(HELP[2]),
               string_table(ITEM_NAMES), empty,
               string_table(['公元一八四年，', '天下大乱，黄巾四起。', '少年阿星一觉醒来，', '竟然来到了三国……']),
               object_types(), utf('涿郡县城桃园村落黄巾营寨洛阳城外虎牢关前长安宫殿许昌城中赤壁江边')])
    pack('c', [png(32, 16, (60 + (i * 37) % 120, 140 + (i * 13) % 80, 60)) for i in range(80)] + [b''])
    pack('m', [png(32, 40, (70 + i % 5 * 10, 50 + i % 3 * 10, 30)) for i in range(80)] + MAPS)
    heroes = [(230, 40, 40), (40, 90, 230), (240, 220, 40)]
    pack('u', [png(24, 36, (150, 60, 170))] * 28 + [png(24, 24, (250, 150, 30))] * 18
         + [png(32, 40, (250, 90, 90))] * 18 + [png(20, 36, heroes[(i - 64) // 16]) for i in range(64, 112)] + [b''])
    pack('b', [png(240, 320, (30, 60, 120))] + [png(240, 250, colour(i)) for i in range(1, 5)]
         + [png(240, 270, (90, 120, 60)), png(240, 60, (120, 60, 30)), png(240, 90, (60, 30, 90)), b''])
    pack('f', [png(100, 10, (200, 200, 200)), png(100, 10, (100, 100, 100)), png(80, 20, (150, 100, 50)),
               png(66, 144, (200, 150, 50)), png(120, 170, (90, 60, 30)), png(58, 120, (220, 200, 120)),
               png(80, 20, (250, 220, 100)), png(49, 104, (220, 200, 120)), png(43, 12, (255, 255, 255)),
               png(240, 60, (50, 50, 80)), png(40, 20, (200, 150, 50)), b''])
    pack('i', [png(16, 16, colour(i)) for i in range(151)] + [png(99, 15, (255, 200, 0))]
         + [png(16, 16, colour(i)) for i in range(152, 159)] + [png(41, 6, (255, 255, 255))]
         + [png(16, 16, colour(i)) for i in range(160, 169)] + [b''])
    text_pack()
    with open(os.path.join(OUT, 'logo', 'last.png'), 'wb') as f:
        f.write(png(100, 60, (200, 80, 40)))
    for sound in (0, 1, 2, 3, 103, 104):
        with open(os.path.join(OUT, 'snd', '%d.wav' % sound), 'wb') as f:
            f.write(silent_wav())


if __name__ == '__main__':
    main()

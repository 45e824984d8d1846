#!/usr/bin/python3
# Stand-in for the app's own server (outside code that cannot be had): one HTTP server on loopback
# that speaks the protocol of the app's client (app.remote.RemoteCall / HttpTransport,
# org.belleVio.database.ClsRemoteDatabase) and does the work each endpoint's caller expects, on a
# MariaDB database (schema: stubs/schema.sql). Started by stubs/start.sh; settings come from the
# environment (see CONFIG below and stubs/README.md).
#
# Protocol, as the client speaks it: a POST with the form field "serialized_input" (split into
# serialized_input_1.. when longer than 1,000,000 characters) holding a map written by
# app.xml.mapping.XmlMapSerializer, and "encrypted_input" = "S" when the text is TEA-encrypted
# (app.crypto.KeyedTeaCipher, hex text of app.codec.HexCodec) with the key, "N" otherwise (plain,
# or only hex-encoded when too long to encrypt). An image upload is multipart/form-data with the
# parts "imgImage" and "serialized_input" and no "encrypted_input". The answer is a map in the same
# XML form: "cltOutputValues" on success, "strValidation" for a message to the user, "strError"
# (with the echoed "cltInput") for a failure; the SQL bridge answers "cltResultSet" or
# "intLastAffectedRows".

import datetime
import decimal
import email
import email.policy
import os
import posixpath
import re
import sys
import time
import traceback
import urllib.parse
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr

import pymysql
from pymysql.constants import CLIENT

HERE = os.path.dirname(os.path.abspath(__file__))
CONFIG = {
    "host": os.environ.get("PSL_SERVER_HOST", "127.0.0.1"),
    "port": int(os.environ.get("PSL_SERVER_PORT", "8080")),
    # The key the client encrypts its input with (the key the app is configured with); empty: none.
    "key": os.environ.get("PSL_SERVER_KEY", ""),
    "db_socket": os.environ.get("PSL_DB_SOCKET", "/run/mysqld/mysqld.sock"),
    "db_name": os.environ.get("PSL_DB_NAME", "psl_stub"),
    "db_user": os.environ.get("PSL_DB_USER", "psl_stub"),
    "db_password": os.environ.get("PSL_DB_PASSWORD", "psl_stub"),
    # Where uploaded images are kept and served from (URL path = path under this folder).
    "files_dir": os.environ.get("PSL_FILES_DIR", "/tmp/psl-stub-files"),
    # The initial data packs, served under <any prefix>/initial_data_packs/.
    "packs_dir": os.environ.get("PSL_PACKS_DIR", os.path.join(HERE, "initial_data_packs")),
}

MAX_CLOCK_SKEW = datetime.timedelta(hours=1)    # client and server clocks must agree this well
SYNC_FLAG_TIMEOUT = datetime.timedelta(minutes=10)  # a sync flag older than this no longer blocks
PRIVATE = "[PRIVATE]"


class Validation(Exception):
    """A message for the user (answered as strValidation)."""


class Long(int):
    """An integer written with the XML type Long."""


# ---------------------------------------------------------------------------------------------
# TEA (app.crypto.Tea: XXTEA on little-endian words, the length in a last word) and HexCodec
# ---------------------------------------------------------------------------------------------
def _u32(x):
    return x & 0xFFFFFFFF


def _mix(total, y, z, p, e, k):
    return _u32((_u32((total ^ y) + (k[(p & 3) ^ e] ^ z))) ^ _u32(((z >> 5) ^ _u32(y << 2)) + ((y >> 3) ^ _u32(z << 4))))


def _to_words(data):
    data = data + b"\0" * (-len(data) % 4)
    return [int.from_bytes(data[i:i + 4], "little") for i in range(0, len(data), 4)]


def tea_decrypt(data, key):
    if not data:
        return data
    v = _to_words(data)
    k = _to_words((key.encode("utf-8") + b"\0" * 16)[:16])
    n = len(v) - 1
    if n >= 1:
        delta = 0x9E3779B9
        total = _u32((6 + 52 // (n + 1)) * delta)
        y = v[0]
        while total != 0:
            e = (total >> 2) & 3
            for p in range(n, 0, -1):
                z = v[p - 1]
                v[p] = _u32(v[p] - _mix(total, y, z, p, e, k))
                y = v[p]
            z = v[n]
            v[0] = _u32(v[0] - _mix(total, y, z, 0, e, k))
            y = v[0]
            total = _u32(total - delta)
    m = v[-1]
    size = 4 * len(v) - 4
    if m < size - 3 or m > size:
        return None
    return b"".join(w.to_bytes(4, "little") for w in v[:-1])[:m]


def hex_decode(text):
    # Three characters a byte: a sign ("-" or "0") and two hex digits.
    return bytes(int(text[i * 3:i * 3 + 3], 16) & 0xFF for i in range(len(text) // 3))


def decrypt_text(text):
    if not CONFIG["key"]:
        raise Exception("The server has no key to decrypt the input")
    plain = tea_decrypt(hex_decode(text), CONFIG["key"])
    if plain is None:
        raise Exception("The input cannot be decrypted with the server's key")
    return plain.decode("utf-8")


def decode_input(text, flag):
    text = text.strip()
    if flag == "S":
        return decrypt_text(text)
    if text.startswith("<"):
        return text
    if flag is None and CONFIG["key"]:
        # A multipart upload carries no flag: encrypted unless it is only hex-encoded.
        plain = tea_decrypt(hex_decode(text), CONFIG["key"])
        if plain is not None and plain.lstrip().startswith(b"<"):
            return plain.decode("utf-8")
    return hex_decode(text).decode("utf-8")


# ---------------------------------------------------------------------------------------------
# The map serializer (app.xml.mapping.XmlMapSerializer / ValueCodec)
# ---------------------------------------------------------------------------------------------
NULL_TOKEN = "__NULL__"
LINE_SEPARATOR = "__LINE_SEPARATOR__"
DATE_FORMAT = "%Y-%m-%d %H:%M:%S"


def _read_value(element):
    kind = element.get("t")
    if kind == "Collection":
        return _read_map(element)
    if kind == "Null":
        return None
    text = element.text or ""
    if text == NULL_TOKEN:
        return None
    if kind == "String":
        return text.replace(LINE_SEPARATOR, "\n")
    if kind == "Integer":
        return int(text)
    if kind == "Long":
        return Long(int(text))
    if kind == "Boolean":
        return text == "1"
    if kind == "Double":
        return float(text)
    if kind == "Date":
        return datetime.datetime.strptime(text, DATE_FORMAT)
    raise Exception("Unsupported type to serialize\nData type: %s" % kind)


def _read_map(element):
    return {child.get("n"): _read_value(child) for child in element if child.tag == "V"}


def read_map(text):
    return _read_map(ET.fromstring(text.encode("utf-8")))


def _write_value(out, key, value):
    if isinstance(value, bool):
        kind, text = "Boolean", ("1" if value else "0")
    elif isinstance(value, Long):
        kind, text = "Long", str(int(value))
    elif isinstance(value, int):
        kind, text = ("Integer" if -2 ** 31 <= value < 2 ** 31 else "Long"), str(value)
    elif isinstance(value, (float, decimal.Decimal)):
        kind, text = "Double", repr(float(value))
    elif isinstance(value, datetime.datetime):
        kind, text = "Date", value.strftime(DATE_FORMAT)
    elif isinstance(value, datetime.date):
        kind, text = "Date", value.strftime("%Y-%m-%d") + " 00:00:00"
    elif isinstance(value, dict):
        out.append("<V n=%s t=\"Collection\">" % quoteattr(key))
        for k, v in value.items():
            _write_value(out, str(k), v)
        out.append("</V>")
        return
    elif value is None:
        out.append("<V n=%s t=\"Null\" />" % quoteattr(key))
        return
    else:
        if isinstance(value, (bytes, bytearray)):
            value = bytes(value).decode("utf-8", "replace")
        kind, text = "String", str(value).replace("\n", LINE_SEPARATOR)
    out.append("<V n=%s t=\"%s\">%s</V>" % (quoteattr(key), kind, escape(text)))


def write_map(values):
    out = ["<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><VS>"]
    for k, v in values.items():
        _write_value(out, str(k), v)
    out.append("</VS>")
    return "".join(out).encode("utf-8")


# ---------------------------------------------------------------------------------------------
# Database
# ---------------------------------------------------------------------------------------------
def connect():
    return pymysql.connect(unix_socket=CONFIG["db_socket"], user=CONFIG["db_user"],
                           password=CONFIG["db_password"], database=CONFIG["db_name"],
                           charset="utf8mb4", autocommit=False, client_flag=CLIENT.FOUND_ROWS,
                           init_command="SET time_zone = '+00:00'")


def now():
    return datetime.datetime.now(datetime.timezone.utc).replace(tzinfo=None, microsecond=0)


def bind_value(value):
    if isinstance(value, bool):
        return int(value)
    if isinstance(value, dict):
        raise Exception("A collection cannot be a SQL parameter")
    return value


def named_to_pyformat(sql, values):
    """Turns the client's ":name" parameters into pymysql's %s, outside quotes and comments."""
    out, args, i, n = [], [], 0, len(sql)
    while i < n:
        c = sql[i]
        if c in "'\"`":
            j = i + 1
            while j < n:
                if sql[j] == "\\":
                    j += 2
                elif sql[j] == c and j + 1 < n and sql[j + 1] == c:
                    j += 2
                elif sql[j] == c:
                    break
                else:
                    j += 1
            out.append(sql[i:j + 1].replace("%", "%%"))
            i = j + 1
        elif c == ":" and i + 1 < n and (sql[i + 1].isalpha() or sql[i + 1] == "_"):
            m = re.match(r"[A-Za-z_][A-Za-z0-9_]*", sql[i + 1:])
            name = m.group(0)
            if values is None or name not in values:
                raise Exception("SQL parameter without a value: " + name)
            out.append("%s")
            args.append(bind_value(values[name]))
            i += 1 + len(name)
        elif c == "%":
            out.append("%%")
            i += 1
        else:
            out.append(c)
            i += 1
    return "".join(out), args


def execute(cur, sql, values):
    if values:
        text, args = named_to_pyformat(sql, values)
        return cur.execute(text, args)
    return cur.execute(sql)


def fetch_rows(cur):
    names = [d[0] for d in cur.description or []]
    return [dict(zip(names, row)) for row in cur.fetchall()]


def query(cur, sql, *args):
    cur.execute(sql, args)
    return fetch_rows(cur)


def query_one(cur, sql, *args):
    rows = query(cur, sql, *args)
    return rows[0] if rows else None


def result_value(value):
    if isinstance(value, decimal.Decimal):
        return float(value)
    if isinstance(value, datetime.timedelta):
        return str(value)
    if isinstance(value, (bytes, bytearray)):
        return bytes(value).decode("utf-8", "replace")
    return value


# ---------------------------------------------------------------------------------------------
# The SQL HTTP bridge (ClsRemoteDatabase)
# ---------------------------------------------------------------------------------------------
def bridge_query(cur, inp, req):
    execute(cur, inp["strQuery"], inp.get("cltValues"))
    rows = fetch_rows(cur)
    return {"cltResultSet": {str(i): {k: result_value(v) for k, v in row.items()} for i, row in enumerate(rows)}}


def bridge_update(cur, inp, req):
    affected = 0
    updates = inp["cltSqlUpdates"]
    for key in sorted(updates, key=int):
        update = updates[key]
        affected = execute(cur, update["strUpdate"], update.get("cltValues"))
        if update.get("blnSingleUpdate") and affected != 1:
            raise Exception("An update expected to change exactly one record changed %d\nUpdate: %s"
                            % (affected, update["strUpdate"]))
    return {"intLastAffectedRows": affected}


# ---------------------------------------------------------------------------------------------
# Accounts, devices and shopping groups
# ---------------------------------------------------------------------------------------------
def setting(cur, key, column, default):
    row = query_one(cur, "SELECT " + column + " AS V FROM SETTINGS WHERE S_KEY = %s", key)
    return default if row is None or row["V"] is None else row["V"]


def check_clock(inp):
    client_time = inp.get("datClientTime")
    if client_time is not None and abs(client_time - now()) > MAX_CLOCK_SKEW:
        raise Validation("The date and time of this device are not correct. Please, correct them and try again.")


def authenticate(cur, name, password, message=None):
    account = query_one(cur, "SELECT * FROM ACCOUNTS WHERE S_ID_USER = %s", name)
    if account is None or not account["B_ACTIVE"] or account["S_PASSWORD"] != password:
        raise Validation(message or "The account name or the password is not correct.")
    return account


def active_device(cur, account, device):
    row = query_one(cur, "SELECT * FROM DEVICES WHERE S_ID_USER = %s AND S_ID_DEVICE = %s", account, device)
    if row is None or row["B_INACTIVE"]:
        raise Validation("This device is no longer connected to the account. Please, log in again.")
    return row


def used_places(cur, account):
    return query_one(cur, "SELECT COUNT(*) AS N FROM DEVICES WHERE S_ID_USER = %s AND B_INACTIVE = 0", account)["N"]


def drop_group_if_empty(cur, group):
    """A shopping group left without devices is deleted with its data."""
    if group in (None, "", PRIVATE):
        return
    if query_one(cur, "SELECT COUNT(*) AS N FROM DEVICES WHERE S_ID_COLABORATION_GROUP = %s", group)["N"]:
        return
    cur.execute("DELETE FROM COLABORATION_GROUPS WHERE S_ID_COLABORATION_GROUP = %s", (group,))
    erase_space(cur, group, "")


def check_account(cur, inp, req):
    authenticate(cur, inp["strAccountName"], inp["strAccountPassword"],
                 "The password is not correct." if inp.get("blnPasswordConfirmation") else None)
    if inp.get("blnAlreadyLogged"):
        active_device(cur, inp["strAccountName"], inp["strDeviceId"])
    return {}


def validate_login(cur, inp, req):
    check_clock(inp)
    name, device = inp["strAccountName"], inp["strDeviceId"]
    account = authenticate(cur, name, inp["strAccountPassword"])
    out = {}
    row = query_one(cur, "SELECT * FROM DEVICES WHERE S_ID_USER = %s AND S_ID_DEVICE = %s", name, device)
    if row is not None and not row["B_INACTIVE"]:
        out["strDeviceName"] = row["S_DEVICE_NAME"]
        return out
    if used_places(cur, name) >= account["I_MAX_DEVICES"]:
        least = query_one(cur, "SELECT S_ID_DEVICE, S_DEVICE_NAME FROM DEVICES WHERE S_ID_USER = %s AND B_INACTIVE = 0"
                          " ORDER BY COALESCE(D_LAST_PRIVATE_SYNC, D_REGISTRATION) LIMIT 1", name)
        if least is None or not inp.get("blnRemoveLeastUsedDevice"):
            raise Validation("All the %d device places of the account are in use. Remove a device from the account,"
                             " or buy an additional device place." % account["I_MAX_DEVICES"])
        cur.execute("UPDATE DEVICES SET B_INACTIVE = 1 WHERE S_ID_USER = %s AND S_ID_DEVICE = %s",
                    (name, least["S_ID_DEVICE"]))
        out["strFinalMessage"] = ("The device '%s' has been disconnected from the account to make room for this one."
                                  % least["S_DEVICE_NAME"])
    cur.execute("REPLACE INTO DEVICES (S_ID_USER, S_ID_DEVICE, S_DEVICE_NAME, B_INACTIVE, D_REGISTRATION)"
                " VALUES (%s, %s, %s, 0, %s)", (name, device, inp["strDeviceName"], now()))
    out["strDeviceName"] = inp["strDeviceName"]
    return out


def new_account(cur, inp, req):
    name, device = inp["strAccountName"], inp["strDeviceId"]
    if query_one(cur, "SELECT S_ID_USER FROM ACCOUNTS WHERE S_ID_USER = %s", name):
        raise Validation("The account ID already exist. Please, change it.")
    if inp["intFreeCreation"] and query_one(
            cur, "SELECT DEVICES.S_ID_USER FROM DEVICES INNER JOIN ACCOUNTS ON DEVICES.S_ID_USER = ACCOUNTS.S_ID_USER"
                 " WHERE DEVICES.S_ID_DEVICE = %s AND ACCOUNTS.B_FREE = 1 AND ACCOUNTS.B_ACTIVE = 1", device):
        raise Validation("Another free account is already associated with this device.")
    cur.execute("INSERT INTO ACCOUNTS (S_ID_USER, S_USER_NAME, S_MAIL, S_PASSWORD, I_MAX_DEVICES, B_FREE, B_ACTIVE,"
                " D_CREATION) VALUES (%s, %s, %s, %s, %s, %s, 1, %s)",
                (name, inp["strUserName"], inp["strMail"], inp["strPassword"],
                 setting(cur, "intDefaultMaxDevices", "I_VALUE", 2), 1 if inp["intFreeCreation"] else 0, now()))
    cur.execute("REPLACE INTO DEVICES (S_ID_USER, S_ID_DEVICE, S_DEVICE_NAME, B_INACTIVE, D_REGISTRATION)"
                " VALUES (%s, %s, %s, 0, %s)", (name, device, inp["strDeviceName"], now()))
    return {}


def send_password(cur, inp, req):
    account = query_one(cur, "SELECT * FROM ACCOUNTS WHERE S_ID_USER = %s", inp["strAccountName"])
    if account is None:
        raise Validation("There is no account with this name.")
    body = ("Hello %s,\n\nThe password of your account '%s' is: %s\n"
            % (account["S_USER_NAME"], account["S_ID_USER"], decrypt_text(account["S_PASSWORD"])))
    cur.execute("INSERT INTO MAIL_OUTBOX (S_ID_USER, S_TO, S_SUBJECT, S_BODY, D_SENT) VALUES (%s, %s, %s, %s, %s)",
                (account["S_ID_USER"], account["S_MAIL"], "Your account password", body, now()))
    return {"strFinalMessage": "An email with the password has been sent to the address of the account."}


def log_off_account(cur, inp, req):
    name, device = inp["strAccountName"], inp["strDeviceId"]
    authenticate(cur, name, inp["strAccountPassword"])
    cur.execute("DELETE FROM DEVICES WHERE S_ID_USER = %s AND S_ID_DEVICE = %s", (name, device))
    cur.execute("DELETE FROM SYNC_FLAGS WHERE S_ID_USER = %s AND S_ID_DEVICE = %s", (name, device))
    drop_group_if_empty(cur, inp.get("strGroupId"))
    return {}


def log_off_shopping_group(cur, inp, req):
    name, device, group = inp["strAccountName"], inp["strDeviceId"], inp["strGroupId"]
    cur.execute("UPDATE DEVICES SET S_ID_COLABORATION_GROUP = NULL, D_LAST_PUBLIC_SYNC = NULL"
                " WHERE S_ID_USER = %s AND S_ID_DEVICE = %s AND S_ID_COLABORATION_GROUP = %s", (name, device, group))
    cur.execute("DELETE FROM SYNC_FLAGS WHERE S_ID_USER = %s AND S_ID_DEVICE = %s AND S_ID_GROUP = %s",
                (name, device, group))
    drop_group_if_empty(cur, group)
    return {}


def rename_device(cur, inp, req):
    authenticate(cur, inp["strAccountName"], inp["strAccountPassword"])
    if not cur.execute("UPDATE DEVICES SET S_DEVICE_NAME = %s WHERE S_ID_USER = %s AND S_ID_DEVICE = %s",
                       (inp["strDeviceName"], inp["strAccountName"], inp["strDeviceId"])):
        raise Validation("This device is no longer connected to the account. Please, log in again.")
    return {}


def add_new_device_place(cur, inp, req):
    name = inp["strAccountName"]
    if not cur.execute("UPDATE ACCOUNTS SET I_MAX_DEVICES = I_MAX_DEVICES + 1 WHERE S_ID_USER = %s", (name,)):
        raise Validation("There is no account with this name.")
    total = query_one(cur, "SELECT I_MAX_DEVICES FROM ACCOUNTS WHERE S_ID_USER = %s", name)["I_MAX_DEVICES"]
    return {"intTotalDevicePlaces": total, "intFreeDevicePlaces": total - used_places(cur, name)}


def get_device_places_info(cur, inp, req):
    account = authenticate(cur, inp["strAccountName"], inp["strAccountPassword"])
    return {"intTotalDevicePlaces": account["I_MAX_DEVICES"], "intUsedDevicePlaces": used_places(cur, inp["strAccountName"])}


def validate_group_login(cur, inp, req):
    check_clock(inp)
    name, device, group = inp["strAccountName"], inp["strDeviceId"], inp["strGroupName"]
    authenticate(cur, name, inp["strAccountPassword"])
    active_device(cur, name, device)
    row = query_one(cur, "SELECT * FROM COLABORATION_GROUPS WHERE S_ID_COLABORATION_GROUP = %s", group)
    if row is None or (row["S_PASSWORD"] or "") != (inp.get("strGroupPassword") or ""):
        raise Validation("The shopping group name or its password is not correct.")
    cur.execute("UPDATE DEVICES SET S_ID_COLABORATION_GROUP = %s, D_LAST_PUBLIC_SYNC = NULL"
                " WHERE S_ID_USER = %s AND S_ID_DEVICE = %s", (group, name, device))
    return {}


def new_shopping_group(cur, inp, req):
    name, device, group = inp["strAccountName"], inp["strDeviceId"], inp["strName"]
    authenticate(cur, name, inp["strAccountPassword"])
    row = active_device(cur, name, device)
    if query_one(cur, "SELECT S_ID_COLABORATION_GROUP FROM COLABORATION_GROUPS WHERE S_ID_COLABORATION_GROUP = %s", group):
        raise Validation("The shopping group already exists. Please, choose another name.")
    cur.execute("INSERT INTO COLABORATION_GROUPS (S_ID_COLABORATION_GROUP, S_TITLE, S_PASSWORD, S_ID_USER_OWNER,"
                " D_CREATION) VALUES (%s, %s, %s, %s, %s)", (group, inp["strDescription"], inp["strPassword"], name, now()))
    cur.execute("UPDATE DEVICES SET S_ID_COLABORATION_GROUP = %s, D_LAST_PUBLIC_SYNC = NULL"
                " WHERE S_ID_USER = %s AND S_ID_DEVICE = %s", (group, name, device))
    return {"datLastPrivateSync": row["D_LAST_PRIVATE_SYNC"]}


# ---------------------------------------------------------------------------------------------
# Synchronization (ClsSynchronization). A space is the account's private data ("[PRIVATE]", account)
# or a shopping group's public data (group, ""). Each row remembers when and by which device it was
# inserted and last changed on the server; deletions go to DELETED_<table>. A device is sent what
# other devices changed in [its last sync, end), in whole seconds (a Date carries no more): the
# window ends at the next whole second, which the server waits for, and writes of changes hold a
# lock, so that no change is stamped inside a window after the window was read.
# ---------------------------------------------------------------------------------------------
def _spec(text):
    return [(f.split(":")[0], f.split(":")[1], f.endswith(":pk")) for f in text.split()]


SYNC_TABLES = {   # as ClsSynchronization.initTables declares them: name:type[:pk]
    "EXTERNAL_USERS": _spec("S_ID_USER:S:pk S_ID_DEVICE:S:pk I_ID_EXTERNAL_USER:I:pk S_NAME:S"),
    "UNITS": _spec("S_ID_USER:S:pk S_ID_DEVICE:S:pk N_ID_UNIT:I:pk S_DES_UNIT:S"),
    "CATEGORIES": _spec("S_ID_USER:S:pk S_ID_DEVICE:S:pk N_ID_CATEGORY:I:pk S_DES_CATEGORY:S S_IMAGE:S"),
    "STORES": _spec("S_ID_USER:S:pk S_ID_DEVICE:S:pk N_ID_STORE:I:pk S_DES_STORE:S F_DISCOUNT:F S_IMAGE:S"),
    "ITEMS": _spec("S_ID_USER:S:pk S_ID_DEVICE:S:pk N_ID_ITEM:I:pk S_DES_ITEM:S S_ID_USER_UNITS:S S_ID_DEVICE_UNITS:S"
                   " N_ID_UNIT:I S_ID_USER_CATEGORIES:S S_ID_DEVICE_CATEGORIES:S N_ID_CATEGORY:I F_TARGET_STOCK:F"
                   " F_CURRENT_STOCK:F F_QUANTITY:F S_NOTES:S S_IMAGE:S"),
    "STORES_ITEMS": _spec("S_ID_USER_STORES:S:pk S_ID_DEVICE_STORES:S:pk N_ID_STORE:I:pk S_ID_USER_ITEMS:S:pk"
                          " S_ID_DEVICE_ITEMS:S:pk N_ID_ITEM:I:pk N_STATE:I B_ACTIVE:I S_ID_REMOTE_USER:S"
                          " S_ID_USER_EXTERNAL_USERS:S S_ID_DEVICE_EXTERNAL_USERS:S I_ID_EXTERNAL_USER:I"),
    "PRICES": _spec("S_ID_USER:S:pk S_ID_DEVICE:S:pk N_ID_PRICE:I:pk F_PRICE:F F_AMOUNT:F F_UNIT_PRICE:F S_DES_PRICE:S"
                    " D_LAST_UPDATE:D S_ID_USER_STORES:S S_ID_DEVICE_STORES:S N_ID_STORE:I S_ID_USER_ITEMS:S"
                    " S_ID_DEVICE_ITEMS:S N_ID_ITEM:I B_SELECTED:B"),
}
IMAGE_SUBFOLDERS = {"CATEGORIES": "category", "STORES": "store", "ITEMS": "item"}
SPACE = "S_SYNC_GROUP = %s AND S_SYNC_ACCOUNT = %s"


def space_of(account, group):
    return (PRIVATE, account) if group in (None, "", PRIVATE) else (group, "")


def image_path(account, group, sub, image):
    """Where the client downloads a space's image from (ClsSynchronization.buildImagePath)."""
    owner = (PRIVATE + "/" + account) if group in (None, "", PRIVATE) else group
    return "../psl/images/%s/%s/%s" % (owner, sub, image)


def typed(kind, value):
    if value is None:
        return None
    return {"S": str, "I": int, "F": float, "B": bool}.get(kind, lambda v: v)(value)


def check_fields(table, names, pk_only=False):
    if table not in SYNC_TABLES:
        raise Exception("Unknown table in a synchronization: " + table)
    known = {f[0] for f in SYNC_TABLES[table] if f[2] or not pk_only}
    unknown = [n for n in names if n not in known]
    if unknown:
        raise Exception("Unknown fields of %s in a synchronization: %s" % (table, ", ".join(unknown)))


def pk_condition(table, pk):
    fields = [f[0] for f in SYNC_TABLES[table] if f[2]]
    check_fields(table, pk, True)
    if set(fields) != set(pk):
        raise Exception("Incomplete key of %s in a synchronization" % table)
    return " AND ".join(f + " = %s" for f in fields), [bind_value(pk[f]) for f in fields]


def sync_device(cur, inp):
    check_clock(inp)
    name, device, group = inp["strAccountName"], inp["strDeviceId"], inp.get("strGroupId")
    authenticate(cur, name, inp["strAccountPassword"])
    row = active_device(cur, name, device)
    if group not in (None, "", PRIVATE) and row["S_ID_COLABORATION_GROUP"] != group:
        raise Validation("This device is no longer connected to the shopping group '%s'." % group)
    return name, device, group, row, ("D_LAST_PRIVATE_SYNC" if group in (None, "", PRIVATE) else "D_LAST_PUBLIC_SYNC")


def check_sync_flags(cur, name, device, group):
    space_cond = "S_ID_USER = %s AND S_ID_GROUP = %s" if group in (None, "", PRIVATE) else "S_ID_GROUP = %s"
    args = (name, PRIVATE) if group in (None, "", PRIVATE) else (group,)
    if query_one(cur, "SELECT S_ID_DEVICE FROM SYNC_FLAGS WHERE " + space_cond + " AND I_FLAG <> 0 AND D_FLAG > %s"
                 " AND NOT (S_ID_USER = %s AND S_ID_DEVICE = %s)", *args, now() - SYNC_FLAG_TIMEOUT, name, device):
        raise Validation("Another device is synchronizing the same information. Please, try again in a few minutes.")


def write_sync_flag(cur, name, device, group, value):
    group = PRIVATE if group in (None, "", PRIVATE) else group
    count = cur.execute("UPDATE SYNC_FLAGS SET I_FLAG = %s, D_FLAG = %s WHERE S_ID_USER = %s AND S_ID_DEVICE = %s"
                        " AND S_ID_GROUP = %s", (value, now(), name, device, group))
    if count == 0 and value:
        count = cur.execute("INSERT INTO SYNC_FLAGS (S_ID_USER, S_ID_DEVICE, S_ID_GROUP, I_FLAG, D_FLAG)"
                            " VALUES (%s, %s, %s, %s, %s)", (name, device, group, value, now()))
    return count


def lock_changes(cur):
    cur.execute("SELECT GET_LOCK('psl-sync-changes', 60)")


def version_tuple(text):
    parts = [int(p) if p.isdigit() else 0 for p in re.split(r"[.\-]", text)]
    while parts and parts[-1] == 0:
        parts.pop()
    return tuple(parts)


def retrieve_server_changes(cur, inp, req):
    name, device, group, row, last_column = sync_device(cur, inp)
    version = inp.get("strApplicationVersion")
    if version and version_tuple(version) < version_tuple(setting(cur, "strMinAllowedVersion", "S_VALUE", "0")):
        raise Validation("This version of the application is too old to synchronize. Please, update it.")
    check_sync_flags(cur, name, device, group)
    write_sync_flag(cur, name, device, group, 1)
    current = now() + datetime.timedelta(seconds=1)
    time.sleep(max(0.0, (current - datetime.datetime.now(datetime.timezone.utc).replace(tzinfo=None)).total_seconds()))
    lock_changes(cur)
    last = None if inp.get("strFullCopy") == "SERVER" else row[last_column]
    space = space_of(name, group)
    inserts, updates, deletes = {}, {}, {}
    for table, fields in SYNC_TABLES.items():
        cols = ", ".join(f[0] for f in fields)
        if last is None:
            rows = query(cur, "SELECT " + cols + " FROM " + table + " WHERE " + SPACE + " AND D_SERVER_INSERT < %s",
                         *space, current)
            changed, gone = [], []
        else:
            new = "D_SERVER_INSERT >= %s AND D_SERVER_INSERT < %s AND S_ID_DEVICE_INSERT <> %s"
            rows = query(cur, "SELECT " + cols + " FROM " + table + " WHERE " + SPACE + " AND " + new,
                         *space, last, current, device)
            changed = query(cur, "SELECT " + cols + " FROM " + table + " WHERE " + SPACE + " AND D_SERVER_TIMESTAMP >= %s"
                            " AND D_SERVER_TIMESTAMP < %s AND S_ID_DEVICE_UPDATE <> %s AND NOT (" + new + ")",
                            *space, last, current, device, last, current, device)
            pk_cols = ", ".join(f[0] for f in fields if f[2])
            gone = query(cur, "SELECT " + pk_cols + " FROM DELETED_" + table + " WHERE " + SPACE
                         + " AND D_SERVER_TIMESTAMP >= %s AND D_SERVER_TIMESTAMP < %s AND S_ID_DEVICE_DELETE <> %s"
                         " AND NOT (D_SERVER_INSERT >= %s AND S_ID_DEVICE_INSERT <> %s)",
                         *space, last, current, device, last, device)
        kinds = {f[0]: f[1] for f in fields}
        inserts[table] = {str(i): {k: typed(kinds[k], v) for k, v in r.items()} for i, r in enumerate(rows)}
        updates[table] = {str(i): {"cltPk": {f[0]: typed(f[1], r[f[0]]) for f in fields if f[2]},
                                   "cltNormal": {f[0]: typed(f[1], r[f[0]]) for f in fields if not f[2]}}
                          for i, r in enumerate(changed)}
        deletes[table] = {str(i): {k: typed(kinds[k], v) for k, v in r.items()} for i, r in enumerate(gone)}
    return {"datServerCurrentSync": current, "cltToInsert": inserts, "cltToUpdate": updates, "cltToDelete": deletes}


def note_image(cur, req, uploads, table, name, group, image):
    if table not in IMAGE_SUBFOLDERS or not image:
        return
    sub = IMAGE_SUBFOLDERS[table]
    path = image_path(name, group, sub, image)
    if not os.path.exists(req.file_path(path)):
        uploads.setdefault(sub, {})[image] = path


def process_client_changes(cur, inp, req):
    name, device, group, row, last_column = sync_device(cur, inp)
    check_sync_flags(cur, name, device, group)
    lock_changes(cur)
    current = now()
    space = space_of(name, group)
    uploads = {}
    for table, records in (inp.get("cltToInsert") or {}).items():
        for record in records.values():
            check_fields(table, record)
            cols = [f[0] for f in SYNC_TABLES[table]]
            values = [bind_value(record.get(c)) for c in cols]
            where, key = pk_condition(table, {f[0]: record.get(f[0]) for f in SYNC_TABLES[table] if f[2]})
            cur.execute("DELETE FROM DELETED_" + table + " WHERE " + SPACE + " AND " + where, (*space, *key))
            cur.execute("INSERT INTO " + table + " (S_SYNC_GROUP, S_SYNC_ACCOUNT, " + ", ".join(cols)
                        + ", D_SERVER_INSERT, D_SERVER_TIMESTAMP, S_ID_DEVICE_INSERT, S_ID_DEVICE_UPDATE) VALUES ("
                        + ", ".join(["%s"] * (len(cols) + 6)) + ") ON DUPLICATE KEY UPDATE "
                        + ", ".join(c + " = VALUES(" + c + ")" for c in cols)
                        + ", D_SERVER_TIMESTAMP = VALUES(D_SERVER_TIMESTAMP), S_ID_DEVICE_UPDATE = VALUES(S_ID_DEVICE_UPDATE)",
                        (*space, *values, current, current, device, device))
            note_image(cur, req, uploads, table, name, group, record.get("S_IMAGE"))
    for table, records in (inp.get("cltToUpdate") or {}).items():
        for record in records.values():
            normal = record["cltNormal"]
            check_fields(table, normal)
            where, key = pk_condition(table, record["cltPk"])
            if normal:
                cur.execute("UPDATE " + table + " SET " + ", ".join(c + " = %s" for c in normal)
                            + ", D_SERVER_TIMESTAMP = %s, S_ID_DEVICE_UPDATE = %s WHERE " + SPACE + " AND " + where,
                            (*[bind_value(v) for v in normal.values()], current, device, *space, *key))
            note_image(cur, req, uploads, table, name, group, normal.get("S_IMAGE"))
    for table, records in (inp.get("cltToDelete") or {}).items():
        pk_cols = [f[0] for f in SYNC_TABLES.get(table, []) if f[2]]
        for record in records.values():
            where, key = pk_condition(table, record)
            old = query_one(cur, "SELECT D_SERVER_INSERT, S_ID_DEVICE_INSERT FROM " + table + " WHERE " + SPACE
                            + " AND " + where, *space, *key)
            if old is None:
                continue
            cur.execute("DELETE FROM " + table + " WHERE " + SPACE + " AND " + where, (*space, *key))
            cur.execute("REPLACE INTO DELETED_" + table + " (S_SYNC_GROUP, S_SYNC_ACCOUNT, " + ", ".join(pk_cols)
                        + ", D_SERVER_TIMESTAMP, S_ID_DEVICE_DELETE, D_SERVER_INSERT, S_ID_DEVICE_INSERT) VALUES ("
                        + ", ".join(["%s"] * (len(pk_cols) + 6)) + ")",
                        (*space, *key, current, device, old["D_SERVER_INSERT"], old["S_ID_DEVICE_INSERT"]))
    # Without a server time (an upload only) the window of this device starts now.
    cur.execute("UPDATE DEVICES SET " + last_column + " = %s WHERE S_ID_USER = %s AND S_ID_DEVICE = %s",
                (inp.get("datServerCurrentSync") or current, name, device))
    write_sync_flag(cur, name, device, group, 0)
    return {"cltToUploadImages": uploads}


def finish_full_copy(cur, inp, req):
    name, device, group, row, last_column = sync_device(cur, inp)
    cur.execute("UPDATE DEVICES SET " + last_column + " = %s WHERE S_ID_USER = %s AND S_ID_DEVICE = %s",
                (inp["datServerCurrentSync"], name, device))
    write_sync_flag(cur, name, device, group, 0)
    return {}


def set_sync_flag(cur, inp, req):
    name, device, value = inp["strAccountName"], inp["strDeviceId"], inp["intFlagValue"]
    if inp.get("blnAllFlags"):
        count = cur.execute("UPDATE SYNC_FLAGS SET I_FLAG = %s, D_FLAG = %s WHERE S_ID_USER = %s AND S_ID_DEVICE = %s",
                            (value, now(), name, device))
    else:
        count = write_sync_flag(cur, name, device, inp.get("strGroupId"), value)
    if inp.get("blnMustUpdateSingleRecord") and count != 1:
        raise Exception("A sync flag update expected to change exactly one record changed %d" % count)
    return {}


def erase_space(cur, group, account):
    for table in SYNC_TABLES:
        cur.execute("DELETE FROM " + table + " WHERE " + SPACE, (group, account))
        cur.execute("DELETE FROM DELETED_" + table + " WHERE " + SPACE, (group, account))
    if group == PRIVATE:
        cur.execute("DELETE FROM SYNC_FLAGS WHERE S_ID_USER = %s AND S_ID_GROUP = %s", (account, PRIVATE))
    else:
        cur.execute("DELETE FROM SYNC_FLAGS WHERE S_ID_GROUP = %s", (group,))
    folder = os.path.join(CONFIG["files_dir"], "psl", "images", *([PRIVATE, account] if group == PRIVATE else [group]))
    if os.path.isdir(folder) and os.path.realpath(folder).startswith(os.path.realpath(CONFIG["files_dir"]) + os.sep):
        for root, dirs, files in os.walk(folder, topdown=False):
            for f in files:
                os.remove(os.path.join(root, f))
            for d in dirs:
                os.rmdir(os.path.join(root, d))


def erase_information(cur, inp, req):
    """Erases the synchronized data of the account and of the group, so that a test starts afresh."""
    name, group = inp["strAccountName"], inp.get("strGroupId")
    erase_space(cur, PRIVATE, name)
    cur.execute("UPDATE DEVICES SET D_LAST_PRIVATE_SYNC = NULL WHERE S_ID_USER = %s", (name,))
    if group not in (None, "", PRIVATE):
        erase_space(cur, group, "")
        cur.execute("UPDATE DEVICES SET D_LAST_PUBLIC_SYNC = NULL WHERE S_ID_COLABORATION_GROUP = %s", (group,))
    return {}


# ---------------------------------------------------------------------------------------------
# Events, images and the image search settings
# ---------------------------------------------------------------------------------------------
def save_events(cur, inp, req):
    session = req.session
    for event in (inp.get("cltEvents") or {}).values():
        cur.execute("INSERT INTO EVENTS (S_DESCRIPTION, S_DEVICE, S_TYPE, D_TIMESTAMP, D_RECEIVED, S_LANGUAGE, S_REGION)"
                    " VALUES (%s, %s, %s, %s, %s, %s, %s)",
                    (event["STR_DESCRIPTION"], event["STR_DEVICE"], event["STR_TYPE"], event["DAT_TIMESTAMP"], now(),
                     session.get("strLanguage"), session.get("strRegion")))
        event_id = cur.lastrowid
        for key, value in (event.get("CLT_VALUES") or {}).items():
            cur.execute("INSERT INTO EVENT_VALUES (I_ID_EVENT, S_NAME, S_VALUE) VALUES (%s, %s, %s)", (event_id, key, value))
        for key, value in (event.get("CLT_METRICS") or {}).items():
            cur.execute("INSERT INTO EVENT_METRICS (I_ID_EVENT, S_NAME, F_VALUE) VALUES (%s, %s, %s)", (event_id, key, value))
    return {}


def send_image(cur, inp, req):
    if "imgImage" not in req.files:
        raise Exception("No image was sent")
    target = req.file_path(inp["strFullPathName"])
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with open(target, "wb") as f:
        f.write(req.files["imgImage"])
    return {}


def retrieve_search_image_info(cur, inp, req):
    engines = {e["S_ID_ENGINE"]: {} for e in query(cur, "SELECT S_ID_ENGINE FROM SEARCH_ENGINES ORDER BY I_ORDER")}
    for acc in query(cur, "SELECT * FROM SEARCH_ENGINES_ACCOUNT_DETAILS ORDER BY S_ID_ENGINE, I_ORDER"):
        accounts = engines.setdefault(acc["S_ID_ENGINE"], {})
        accounts[str(len(accounts))] = {"strAccountId": acc["S_ACCOUNT_ID"], "strValue1": acc["S_VALUE_1"],
                                        "strValue2": acc["S_VALUE_2"]}
    return {"cltSearchEngines": engines, "strActiveEngine": setting(cur, "strActiveEngine", "S_VALUE", ""),
            "intActiveAccount": setting(cur, "intActiveAccount", "I_VALUE", 0)}


def save_search_image_info(cur, inp, req):
    cur.execute("REPLACE INTO SETTINGS (S_KEY, S_VALUE) VALUES ('strActiveEngine', %s)", (inp["strActiveEngine"],))
    cur.execute("REPLACE INTO SETTINGS (S_KEY, I_VALUE) VALUES ('intActiveAccount', %s)", (inp["intActiveAccount"],))
    return {}


BRIDGE = {"sql-http-bridge_query.php": bridge_query, "sql-http-bridge_update.php": bridge_update}
ENDPOINTS = {
    "check-account.php": check_account, "validate-login.php": validate_login, "new-account.php": new_account,
    "send-password_sendgrid_functions.php": send_password, "log-off-account.php": log_off_account,
    "add-new-device-place.php": add_new_device_place, "get-device-places-info.php": get_device_places_info,
    "rename-device.php": rename_device, "validate-group-login.php": validate_group_login,
    "new-shopping-group.php": new_shopping_group, "log-off-shopping-group.php": log_off_shopping_group,
    "retrieve-server-changes.php": retrieve_server_changes, "process-client-changes.php": process_client_changes,
    "finish-full-copy-from-server.php": finish_full_copy, "set-sync-flag.php": set_sync_flag,
    "erase-information.php": erase_information, "save-events.php": save_events, "send-image.php": send_image,
    "retrieve-search-image-info.php": retrieve_search_image_info, "save-search-image-info.php": save_search_image_info,
}


# ---------------------------------------------------------------------------------------------
# HTTP
# ---------------------------------------------------------------------------------------------
class Handler(BaseHTTPRequestHandler):
    server_version = "psl-server-stub"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def url_path(self):
        return posixpath.normpath(urllib.parse.unquote(urllib.parse.urlsplit(self.path).path))

    def file_path(self, relative):
        """A path the client names relative to the page it calls, as a file under files_dir."""
        path = posixpath.normpath(posixpath.join(posixpath.dirname(self.url_path()), relative))
        root = os.path.realpath(CONFIG["files_dir"])
        target = os.path.realpath(os.path.join(root, path.lstrip("/")))
        if not target.startswith(root + os.sep):
            raise Exception("A path outside the server's files: " + relative)
        return target

    def answer(self, code, body=b"", ctype="text/xml; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        path = self.url_path()
        if "/initial_data_packs/" in path + "/":
            root = os.path.realpath(CONFIG["packs_dir"])
            target = os.path.realpath(os.path.join(root, path.split("/initial_data_packs", 1)[1].lstrip("/")))
        else:
            root = os.path.realpath(CONFIG["files_dir"])
            target = os.path.realpath(os.path.join(root, path.lstrip("/")))
        if not target.startswith(root + os.sep) or not os.path.isfile(target):
            return self.answer(404, b"Not found", "text/plain")
        with open(target, "rb") as f:
            self.answer(200, f.read(), "application/octet-stream")

    do_HEAD = do_GET

    def read_fields(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type") or ""
        fields, files = {}, {}
        if ctype.startswith("multipart/"):
            message = email.message_from_bytes(b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + body,
                                               policy=email.policy.HTTP)
            for part in message.iter_parts():
                name = part.get_param("name", header="content-disposition")
                data = part.get_payload(decode=True) or b""
                if part.get_filename() is not None:
                    files[name] = data
                else:
                    fields[name] = data.decode("utf-8")
        else:
            for name, values in urllib.parse.parse_qs(body.decode("utf-8"), keep_blank_values=True).items():
                fields[name] = values[0]
        return fields, files

    def do_POST(self):
        page = self.url_path().rsplit("/", 1)[-1]
        handler = BRIDGE.get(page) or ENDPOINTS.get(page)
        if handler is None:
            return self.answer(404, b"Not found", "text/plain")
        request = None
        try:
            fields, self.files = self.read_fields()
            text = fields.get("serialized_input", "")
            for i in range(1, len(fields)):
                text += fields.get("serialized_input_%d" % i, "")
            request = read_map(decode_input(text, fields.get("encrypted_input"))) if text else {}
        except Exception as e:
            traceback.print_exc()
            return self.answer(200, write_map({"strError": "The request cannot be read: %s" % e}))
        self.session = request.get("cltSession") or {}
        inp = request if page in BRIDGE else (request.get("cltInputValues") or {})
        db = connect()
        try:
            for attempt in range(5):
                try:
                    with db.cursor() as cur:
                        out = handler(cur, inp, self)
                    db.commit()
                    break
                except pymysql.err.OperationalError as e:
                    # MariaDB gives up one of two requests that wait on each other (deadlock): run it again
                    if e.args[0] != 1213 or attempt == 4:
                        raise
                    db.rollback()
            reply = out if page in BRIDGE else {"cltOutputValues": out}
        except Validation as e:
            db.rollback()
            reply = {"strValidation": str(e)}
        except Exception as e:
            db.rollback()
            traceback.print_exc()
            reply = {"strError": "%s: %s" % (type(e).__name__, e), "cltInput": request}
        finally:
            db.close()
        self.answer(200, write_map(reply))


def main():
    os.makedirs(CONFIG["files_dir"], exist_ok=True)
    server = ThreadingHTTPServer((CONFIG["host"], CONFIG["port"]), Handler)
    sys.stderr.write("psl server stub listening on %s:%d\n" % (CONFIG["host"], CONFIG["port"]))
    server.serve_forever()


if __name__ == "__main__":
    main()

       01  GREETING            PIC X(12) VALUE 'HELLO WORLD'.

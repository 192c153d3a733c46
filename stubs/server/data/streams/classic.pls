[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/streams/classic
Title1=Classic Stream
Version=2

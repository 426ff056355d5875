package app.chart;

/**
 * A single note: stored pitch with a separate accidental, plus duration, dots and tie state.
 */
public class Note extends Node
{
  private int accidental = 0;
  private boolean visible = true;
  private boolean tied = false;
  private int dots = 0;
  private int duration = 0;
  private int beat = 0;
  private int offset = 0;
  private int pitch = -1;
  private boolean changed = false;

  public Note(Node paramNode)
  {
    super(paramNode);
    this.dots = 0;
    setId(1);
  }

  /**
   * Semitone above C for the first letter; C, lowercase, other letters and an empty string all
   * give 0.
   */
  public static int letterToPitch(String paramString)
  {
    int i = 0;
    if (paramString.length() > 0)
    {
      switch (paramString.charAt(0))
      {
      case 'A':
        i = 9;
        break;
      case 'B':
        i = 11;
        break;
      case 'D':
        i = 2;
        break;
      case 'E':
        i = 4;
        break;
      case 'F':
        i = 5;
        break;
      case 'G':
        i = 7;
        break;
      default:
        break;
      }
    }
    return i;
  }

  /**
   * Net count of '+' and '-' after the first character, so "F+-+" gives 1.
   */
  public static int countAccidentals(String paramString)
  {
    int i = 0;
    if (paramString.length() > 0)
    {
      for (int j = 1; j < paramString.length(); j++)
      {
        char c = paramString.charAt(j);
        if (c == '+')
          i++;
        if (c == '-')
          i--;
      }
    }
    return i;
  }

  /**
   * The first character is never checked.
   */
  public static boolean hasStar(String paramString)
  {
    for (int k = 1; k < paramString.length(); k++)
    {
      if (paramString.charAt(k) == '*')
        return true;
    }
    return false;
  }

  /**
   * Maps a pitch class to a step 0..6: 10 and 11 keep the initial 6, while 0 and 1 fall to 0.
   * Negative input uses the absolute value, so -3 maps like 3.
   */
  public static int pitchToDegree(int paramInt)
  {
    int i = 6;
    switch (Math.abs(paramInt) % 12)
    {
    case 2:
      i = 1;
      break;
    case 3:
    case 4:
      i = 2;
      break;
    case 5:
    case 6:
      i = 3;
      break;
    case 7:
    case 8:
      i = 4;
      break;
    case 9:
      i = 5;
      break;
    case 10:
    case 11:
      break;
    default:
      i = 0;
      break;
    }
    return i;
  }

  /**
   * Copies note data only; id, position and links stay as they are.
   */
  public void copyFrom(Note paramNote)
  {
    this.duration = paramNote.duration;
    this.beat = paramNote.beat;
    this.offset = paramNote.offset;
    this.pitch = paramNote.pitch;
    this.accidental = paramNote.accidental;
    this.visible = paramNote.visible;
    this.dots = paramNote.dots;
    this.tied = paramNote.tied;
  }

  // Marks a note whose pitch was edited.
  public void setChanged(boolean paramBoolean)
  {
    this.changed = paramBoolean;
  }

  public void setTied(boolean paramBoolean)
  {
    this.tied = paramBoolean;
  }

  public void setVisible(boolean paramBoolean)
  {
    this.visible = paramBoolean;
  }

  public int getEndTick()
  {
    return this.pitch + this.accidental;
  }

  /**
   * Example: 30 gives 2.
   */
  public int getMeasureIndex(int paramInt)
  {
    return paramInt / 12;
  }

  public int getPitch()
  {
    return this.pitch;
  }

  public void setPitch(int paramInt)
  {
    this.pitch = paramInt;
  }

  /**
   * Example: duration 2500 gives 2 here and 500 from getFraction.
   */
  public int getWhole()
  {
    return this.duration / 1000;
  }

  public void setDuration(int paramInt)
  {
    this.duration = paramInt;
  }

  public int getFraction()
  {
    return this.duration % 1000;
  }

  public void setAccidental(int paramInt)
  {
    this.accidental = paramInt;
  }

  public int getDuration()
  {
    return this.duration;
  }

  public void setDots(int paramInt)
  {
    this.dots = paramInt;
  }

  public int getAccidental()
  {
    return this.accidental;
  }

  public int getDots()
  {
    return this.dots;
  }

  /**
   * A tied note counts as shown even when visible is false.
   */
  public boolean isShown()
  {
    if (this.tied)
      return true;
    return this.visible;
  }

  public boolean isTied()
  {
    return this.tied;
  }

  // Spells the pitch class with a sharp when paramInt2 >= 0, otherwise with a flat.
  public void setPitchData(int paramInt1, boolean paramBoolean, int paramInt2)
  {
    int i;
    int j;
    // Example: 61 spelled with a sharp stores pitch 60 with accidental +1; spelled with a flat, it
    // stores pitch 62 with accidental -1.
    int k = paramInt1 % 12;
    int m = paramInt1 - k;
    if (paramInt2 >= 0)
    {
      switch (k)
      {
      case 1:
        i = 1;
        j = 0;
        break;
      case 2:
        i = 0;
        j = 2;
        break;
      case 3:
        i = 1;
        j = 2;
        break;
      case 4:
        i = 0;
        j = 4;
        break;
      case 5:
        i = 0;
        j = 5;
        break;
      case 6:
        i = 1;
        j = 5;
        break;
      case 7:
        i = 0;
        j = 7;
        break;
      case 8:
        i = 1;
        j = 7;
        break;
      case 9:
        i = 0;
        j = 9;
        break;
      case 10:
        i = 1;
        j = 9;
        break;
      case 11:
        i = 0;
        j = 11;
        break;
      default:
        i = 0;
        j = 0;
        break;
      }
    }
    else
    {
      switch (k)
      {
      default:
        i = 0;
        j = 0;
        break;
      case 11:
        i = 0;
        j = 11;
        break;
      case 10:
        i = -1;
        j = 11;
        break;
      case 9:
        i = 0;
        j = 9;
        break;
      case 8:
        i = -1;
        j = 9;
        break;
      case 7:
        i = 0;
        j = 7;
        break;
      case 6:
        i = -1;
        j = 7;
        break;
      case 5:
        i = 0;
        j = 5;
        break;
      case 4:
        i = 0;
        j = 4;
        break;
      case 3:
        i = -1;
        j = 4;
        break;
      case 2:
        i = 0;
        j = 2;
        break;
      case 1:
        i = -1;
        j = 2;
        break;
      case 0:
        i = 0;
        j = 0;
      }
    }
    // Outside 0..127 the note is cleared to pitch -1 with no accidental; negative input always
    // ends here.
    if ((paramInt1 >= 0) && (paramInt1 <= 127))
    {
      this.pitch = (m + j);
      // When paramBoolean is false, the previous accidental is kept.
      if (paramBoolean)
        this.accidental = i;
    }
    else
    {
      this.pitch = -1;
      this.accidental = 0;
    }
  }
}
